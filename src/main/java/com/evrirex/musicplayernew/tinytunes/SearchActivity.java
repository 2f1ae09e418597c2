package com.evrirex.musicplayernew.tinytunes;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.fragments.SearchView;
import com.evrirex.musicplayernew.tinytunes.provider.MusicSearchSuggestionProvider;

/**
 * Hosts SearchView and searches the "searchTerm" extra, or the query of a search intent, which is
 * saved as a recent suggestion.
 */
public class SearchActivity extends AppCompatActivity {
    private static final String AUTHORITY = MusicSearchSuggestionProvider.class.getName();

    private SearchView searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activitytiny);
        // The fragment comes from the layout, so its views exist once setContentView returns.
        searchFragment = (SearchView) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String term = intent.getStringExtra("searchTerm");
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            term = intent.getStringExtra(SearchManager.QUERY);
        }
        if (term != null) {
            new SearchRecentSuggestions(this, AUTHORITY, MusicSearchSuggestionProvider.DATABASE_MODE_QUERIES)
                    .saveRecentQuery(term, null);
            getSupportActionBar().setTitle(term);
            searchFragment.search(term);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort_name:
                searchFragment.sortResults(SearchView.SORT_NAME);
                return true;
            case R.id.sort_bitrate:
                searchFragment.sortResults(SearchView.SORT_BITRATE);
                return true;
            case R.id.sort_size:
                searchFragment.sortResults(SearchView.SORT_SIZE);
                return true;
            case R.id.select_all_results:
                searchFragment.selectAllResults();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The selected songs are in the queue and playing: the selection ends.
     */
    public void onPlaybackStarted() {
        endSelection();
    }

    /**
     * The selected songs went to the download queue: the selection ends and a toast says so.
     */
    public void onDownloadsQueued() {
        endSelection();
        Toast.makeText(this, R.string.downloads_queued, Toast.LENGTH_SHORT).show();
    }

    private void endSelection() {
        ApplicationClassApp app = (ApplicationClassApp) getApplication();
        if (app.getActionMode() != null) {
            app.getActionMode().finish();
        }
    }

}
