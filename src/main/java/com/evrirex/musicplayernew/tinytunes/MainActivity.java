package com.evrirex.musicplayernew.tinytunes;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.fragments.ArtistFragment;
import com.evrirex.musicplayernew.tinytunes.fragments.ChartsFragment;
import com.evrirex.musicplayernew.tinytunes.fragments.PlaylistFragment;
import com.evrirex.musicplayernew.tinytunes.fragments.QueueFragment;

/**
 * tinytunes' launcher: the charts (search tab), the queue and the library's artists and playlists.
 * The "tab" extra, one of TABS' string ids, picks the tab shown first.
 */
public class MainActivity extends AppCompatActivity {
    private static final int[] TABS = {R.string.search_tab, R.string.queue_tab, R.string.artist, R.string.playlist};

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activitytiny);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (TABS[position]) {
                    case R.string.queue_tab:
                        return new QueueFragment();
                    case R.string.artist:
                        return new ArtistFragment();
                    case R.string.playlist:
                        return new PlaylistFragment();
                    default:
                        return new ChartsFragment();
                }
            }

            @Override
            public int getCount() {
                return TABS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TABS[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        showTab(getIntent().getIntExtra("tab", R.string.search_tab));
    }

    private void showTab(int tab) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == tab) {
                pager.setCurrentItem(i);
            }
        }
    }

    /** Playback of a selection started: the selection ends and the queue shows. */
    public void onPlaybackStarted() {
        ApplicationClassApp app = (ApplicationClassApp) getApplication();
        if (app.getActionMode() != null) {
            app.getActionMode().finish();
        }
        showTab(R.string.queue_tab);
    }

    /** The search action: a submitted term, or a recent one picked from its suggestions, opens SearchActivity. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.library_maintiny, menu);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.library_search));
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchActivity.class)));
        searchView.setQueryHint(getString(R.string.menu_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String term) {
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtra("searchTerm", term);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String term) {
                return false;
            }
        });
        return true;
    }
}
