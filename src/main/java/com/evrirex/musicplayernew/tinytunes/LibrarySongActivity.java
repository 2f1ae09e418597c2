/*
 * Shows the songs behind a media content URI passed in the "mediaUri" extra, filtered by
 * "mediaFilter" and titled by "mediaTitle", by handing them to the LibrarySongView fragment
 * declared in its layout. onCreate finds the fragment and the action bar before loadSongs, which
 * needs both. The menu either selects every song in the fragment or, through the up button, closes
 * the activity.
 */
package com.evrirex.musicplayernew.tinytunes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.nostra13.universalimageloader.utils.L;
import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.data.DownloadManager;
import com.evrirex.musicplayernew.tinytunes.fragments.LibrarySongView;

public class LibrarySongActivity extends AppCompatActivity {


    /**
     * The root view
     */
    public View rootView = null;

    private static final String TAG = LibrarySongActivity.class.getName();

    /**
     * Application shared resource container
     */
    private ApplicationClassApp app;

    /**
     * Action bar reference
     */
    private ActionBar actionBar;

    /**
     * A reference to the media repository
     */
    private DownloadManager mediaRepository;

    /**
     * Contains current song selections
     */
    private LibrarySongView songFragment;

    /**
     * Load all songs from the provided URI
     */
    private void loadSongs() {
        Intent intent = getIntent();

        // Uri.parse needs the mediaUri extra; without it parsing fails.
        Uri uri = Uri.parse(intent.getStringExtra("mediaUri"));
        String filter = intent.getStringExtra("mediaFilter");
        String title = intent.getStringExtra("mediaTitle");

        actionBar.setTitle(title);

        songFragment.load(
                uri,
                filter,
                (uri.toString().startsWith(
                        MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString())) ? title : null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.library_song_activitytiny);
        rootView = this.getWindow().getDecorView().getRootView();

        ThemeHelper.applyTheme(getApplicationContext(), rootView);
        AdBannerManager.loadFacebookBanner(getApplicationContext(), rootView);

        // Turns off the universal image loader's logging.
        L.disableLogging();

        app = (ApplicationClassApp) getApplication();
        mediaRepository = app.getDownloadManager();
        mediaRepository.refreshLibrary();

        // The fragment comes from the layout, so it can be found only after setContentView.
        songFragment = (LibrarySongView) getSupportFragmentManager().findFragmentById(R.id.song_fragment);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        loadSongs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.library_song_maintiny, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all_library_songs:
                songFragment.selectAll();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }
}
