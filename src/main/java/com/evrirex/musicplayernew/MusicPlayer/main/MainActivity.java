package com.evrirex.musicplayernew.MusicPlayer.main;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.evrirex.musicplayernew.MusicPlayer.fragments.PlayerTabFragment;
import com.evrirex.musicplayernew.MusicPlayer.helpers.SleepTimerDialog;
import com.evrirex.musicplayernew.R;

/**
 * The music player's launcher: the library tabs (PlayerTabFragment, tag "TabFragment") above the
 * sliding player, inside a drawer whose entries open the equalizer and the sleep timer.
 */
public class MainActivity extends PlaybackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_player);
        // A restored activity gets its tab fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tabContainer, new PlayerTabFragment(), "TabFragment").commit();
        }
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_equalizer:
                        // MusicService opens the equalizer for its audio session; without a
                        // connection (no storage permission yet) there is none.
                        MediaControllerCompat controller = MediaControllerCompat.getMediaController(MainActivity.this);
                        if (controller != null) {
                            controller.sendCommand("command_start_equalizer", null, null);
                        }
                        break;
                    case R.id.nav_sleep_timer:
                        SleepTimerDialog.showSleepTimerDialog(MainActivity.this);
                        break;
                }
                ((DrawerLayout) findViewById(R.id.drawerLayout)).closeDrawers();
                return true;
            }
        });
    }

    private PlayerTabFragment getTabFragment() {
        return (PlayerTabFragment) getSupportFragmentManager().findFragmentByTag("TabFragment");
    }

    @Override
    public void onSongDeleted() {
        super.onSongDeleted();
        // The row was not removed here (player menu, detail screens), so the tracks reload too.
        getTabFragment().refreshTabs(true);
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        getTabFragment().refreshTabs(true);
    }

    @Override
    public void onPlaylistUpdated() {
        super.onPlaylistUpdated();
        getTabFragment().refreshPlaylists();
    }
}
