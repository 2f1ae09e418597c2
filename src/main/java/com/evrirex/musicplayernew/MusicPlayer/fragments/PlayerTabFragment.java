/*
 * Builds the player's main screen: a ViewPager of six list pages under a scrollable TabLayout, a
 * toolbar set as the activity's action bar with a drawer toggle, and a floating action button
 * whose icon and action depend on the selected tab. TabPagerAdapter maps each position 0–5 to a
 * title and a page. refreshTabs, refreshPlaylists and the button's click handler reach the pages
 * through the child fragment manager's list, taking list index as tab position. FabTabListener
 * shows the button only on positions 0 and 4, and the click handler reads the selected position to
 * shuffle tracks or open the new playlist dialog.
 */
package com.evrirex.musicplayernew.MusicPlayer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrirex.musicplayernew.R;

public class PlayerTabFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Static, so it holds no reference to the outer fragment; it keeps the Context only to resolve
     * the tab title strings.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private Context context;

        TabPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Six pages, one for each case in getPageTitle and getItem.
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0–5 falls through the switch and returns null; getCount keeps
            // the pager inside that range.
            String title = null;
            switch (position) {
                case 0:
                    title = this.context.getString(R.string.track);
                    break;
                case 1:
                    title = this.context.getString(R.string.album);
                    break;
                case 2:
                    title = this.context.getString(R.string.artist);
                    break;
                case 3:
                    title = this.context.getString(R.string.genres);
                    break;
                case 4:
                    title = this.context.getString(R.string.playlist);
                    break;
                case 5:
                    title = this.context.getString(R.string.folder);
                    break;
            }
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment is attached yet for the
            // position, so each page is built once per fragment manager. The position numbers here
            // must match those used by FabTabListener, the click handler and refreshTabs.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new TrackFragment();
                    break;
                case 1:
                    fragment = new AlbumListFragment();
                    break;
                case 2:
                    fragment = new ArtistListFragment();
                    break;
                case 3:
                    fragment = new GenreListFragment();
                    break;
                case 4:
                    fragment = new PlaylistFragment();
                    break;
                case 5:
                    fragment = new FolderListFragment();
                    break;
            }
            return fragment;
        }
    }

    // Shows the FAB with a matching icon on the track and playlist tabs, hides it elsewhere
    class FabTabListener implements TabLayout.OnTabSelectedListener {
        final FloatingActionButton fab;

        FabTabListener(FloatingActionButton floatingActionButton) {
            this.fab = floatingActionButton;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Positions 0 and 4 match the click handler in onCreateView. Changing the tab order
            // means changing both switches and every getFragments index.
            switch (tab.getPosition()) {
                case 0:
                    this.fab.show();
                    this.fab.setImageDrawable(ContextCompat.getDrawable(PlayerTabFragment.this.getContext(), R.drawable.ic_shuffle_black_24dpoo));
                    return;
                case 4:
                    this.fab.show();
                    this.fab.setImageDrawable(ContextCompat.getDrawable(PlayerTabFragment.this.getContext(), R.drawable.ic_add_white_48dpoo));
                    return;
                default:
                    this.fab.hide();
                    return;
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    /**
     * Casts the child fragment at list index 4 to the playlist page, so it relies on the child
     * fragment manager listing the pages in tab order.
     */
    public void refreshPlaylists() {
        ((PlaylistFragment) getChildFragmentManager().getFragments().get(4)).refresh();
    }

    /**
     * When includeTracks is true the track list is also reloaded from the media library; otherwise
     * only the other five pages refresh. All six lookups run first, each casting the list entry at
     * an index to the page type of the same tab position.
     */
    public void refreshTabs(boolean includeTracks) {
        TrackFragment trackFragment = (TrackFragment) getChildFragmentManager().getFragments().get(0);
        AlbumListFragment albumListFragment = (AlbumListFragment) getChildFragmentManager().getFragments().get(1);
        ArtistListFragment artistListFragment = (ArtistListFragment) getChildFragmentManager().getFragments().get(2);
        GenreListFragment genreListFragment = (GenreListFragment) getChildFragmentManager().getFragments().get(3);
        PlaylistFragment playlistFragment = (PlaylistFragment) getChildFragmentManager().getFragments().get(4);
        FolderListFragment folderListFragment = (FolderListFragment) getChildFragmentManager().getFragments().get(5);
        if (includeTracks) {
            trackFragment.loadTracks();
            albumListFragment.refresh();
            artistListFragment.refresh();
            genreListFragment.refresh();
            playlistFragment.refresh();
            folderListFragment.refresh();
            return;
        }
        albumListFragment.refresh();
        artistListFragment.refresh();
        genreListFragment.refresh();
        playlistFragment.refresh();
        folderListFragment.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_tab_player, viewGroup, false);
        this.tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        this.viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Uses the child fragment manager, so the pages belong to this fragment and appear in the
        // list that refreshTabs, refreshPlaylists and the button handler read.
        this.viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), getActivity()));
        // A limit of 5 with six pages keeps every page created from any tab, so index lookups and
        // refreshes also reach pages the user has not opened.
        this.viewPager.setOffscreenPageLimit(5);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The drawer lives in the activity's layout, not in this fragment's view, so it is looked
        // up through getActivity().
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        // As a drawer listener the toggle icon follows the drawer while it opens and closes;
        // syncState then sets the icon to the drawer's current state.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        final FloatingActionButton floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // Starts hidden; FabTabListener shows it again when tab 0 or 4 is selected.
        floatingActionButton.hide();
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same positions as FabTabListener; on any other tab the button is hidden
                // and a click does nothing.
                switch (PlayerTabFragment.this.tabLayout.getSelectedTabPosition()) {
                    case 0:
                        ((TrackFragment) PlayerTabFragment.this.getChildFragmentManager().getFragments().get(0)).shuffleClick();
                        return;
                    case 4:
                        ((PlaylistFragment) PlayerTabFragment.this.getChildFragmentManager().getFragments().get(4)).showCreateDialog();
                        return;
                    default:
                        return;
                }
            }
        });
        this.tabLayout.addOnTabSelectedListener(new FabTabListener(floatingActionButton));
        // The six tabs scroll instead of being squeezed into the screen width.
        this.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Deferred with post, so setupWithViewPager runs later on the main thread, after
        // onCreateView has returned; it fills the tabs from the adapter's page titles.
        this.tabLayout.post(new Runnable() {
            @Override
            public void run() {
                PlayerTabFragment.this.tabLayout.setupWithViewPager(PlayerTabFragment.this.viewPager);
            }
        });
        return rootView;
    }
}
