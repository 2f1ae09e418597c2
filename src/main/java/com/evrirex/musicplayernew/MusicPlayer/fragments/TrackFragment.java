/*
 * Lists all songs from MediaLibrary in a RecyclerView, filters them from the search box and
 * shuffles them on request. onCreateView shows an empty placeholder adapter and starts
 * TrackAdapterLoader, which loads the songs and builds a SongListAdapter off the main thread, then
 * installs it. loadTracks later reloads the songs into the existing adapter, and shuffleClick
 * hands the full loaded list to ShufflePlayer.
 */
package com.evrirex.musicplayernew.MusicPlayer.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrirex.musicplayernew.MusicPlayer.adapter.SongListAdapter;
import com.evrirex.musicplayernew.MusicPlayer.custom_view.DividerItemDecoration;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.helpers.ShufflePlayer;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.R;

import java.util.ArrayList;

public class TrackFragment extends Fragment implements SearchView.OnQueryTextListener {
    private SongListAdapter adapter;
    private ArrayList<Song> tracks;

    /**
     * loadInBackground runs on a background thread through doInBackground. showAdapter then runs
     * on the main thread through onPostExecute and replaces the placeholder adapter.
     */
    class TrackAdapterLoader extends AsyncTask {
        final RecyclerView recyclerView;

        TrackAdapterLoader(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        protected Void loadInBackground(Void... params) {
            TrackFragment.this.tracks = MediaLibrary.getInstance().getAllSongs(TrackFragment.this.getActivity());
            // The adapter is built here together with the list, so the field stays null until this
            // point; onQueryTextChange and loadTracks skip it until then.
            TrackFragment.this.adapter = new SongListAdapter(TrackFragment.this.getActivity(), TrackFragment.this.tracks, false);
            return null;
        }

        protected void showAdapter(Void result) {
            this.recyclerView.setAdapter(TrackFragment.this.adapter);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showAdapter((Void) result);
        }
    }

    /**
     * Reloads only the song list; the adapter built by the first load is reused and told that its
     * data changed.
     */
    public void loadTracks() {
        new AsyncTask() {
            protected Void loadInBackground(Void... params) {
                // Runs on a background thread and replaces the full list that searches filter from
                // and that shuffleClick plays.
                TrackFragment.this.tracks = MediaLibrary.getInstance().getAllSongs(TrackFragment.this.getActivity());
                return null;
            }

            protected void notifyAdapter(Void result) {
                // On the main thread, where the list reads the songs. The adapter is null while the
                // first load runs; that load lists them.
                if (TrackFragment.this.adapter != null) {
                    TrackFragment.this.adapter.updateSongs(TrackFragment.this.tracks);
                    TrackFragment.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                notifyAdapter((Void) result);
            }
        }.execute(new Void[0]);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed so onCreateOptionsMenu runs and the search box gets this fragment as its query
        // listener.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.main_menu_player, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Each change to the query text goes to onQueryTextChange below.
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_list_player, viewGroup, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // Empty placeholder until the tracks have been loaded
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return 0;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                return null;
            }
        });
        new TrackAdapterLoader(recyclerView).execute(new Void[0]);
        return rootView;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters from the full track list, not from the shown subset, so shortening the query
        // widens the results again. The adapter is null until the first load has run, and the
        // loaded list shows every song.
        if (this.adapter != null) {
            this.adapter.resetSongs(MediaUtils.filterSongs(this.tracks, query));
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle submit in its usual way; results already
        // update on every change.
        return false;
    }

    /**
     * Plays this.tracks, the full loaded list, not the subset a search is showing; tracks stays
     * null until the first load finishes.
     */
    public void shuffleClick() {
        ShufflePlayer.shuffleAndPlay(getActivity(), this.tracks);
    }
}
