/*
 * Lists the playlists from MediaLibrary in a RecyclerView, filters them from the search box and
 * opens one in PlaylistDetailActivity on tap. onCreateView shows an empty placeholder adapter and
 * starts PlaylistAdapterLoader, which loads the playlists and builds the real adapter off the main
 * thread, then installs it. Later changes go through refresh, which reloads the list in the
 * background and pushes it into the existing adapter; showCreateDialog creates a playlist and then
 * calls refresh. The playlists field holds the full loaded list, while the adapter may show a
 * filtered subset.
 */
package com.evrirex.musicplayernew.MusicPlayer.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrirex.musicplayernew.MusicPlayer.adapter.PlaylistAdapter;
import com.evrirex.musicplayernew.MusicPlayer.custom_view.DividerItemDecoration;
import com.evrirex.musicplayernew.MusicPlayer.detail_activity.PlaylistDetailActivity;
import com.evrirex.musicplayernew.MusicPlayer.helpers.SleepTimerDialog;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.model.Playlist;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.R;

import java.util.ArrayList;
import java.util.Iterator;

public class PlaylistFragment extends Fragment implements SearchView.OnQueryTextListener, PlaylistAdapter.OnPlaylistClickListener {
    private PlaylistAdapter adapter;
    private ArrayList<Playlist> playlists;
    private MenuItem searchItem;
    private SearchView searchView;

    /**
     * Raw AsyncTask: doInBackground and onPostExecute delegate to the typed helpers. The Void[]
     * cast holds because execute is called with a Void[] array, which arrives unchanged as params.
     */
    class PlaylistAdapterLoader extends AsyncTask {
        final RecyclerView recyclerView;

        PlaylistAdapterLoader(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Runs on a background thread and fills both fields before onPostExecute installs the
         * adapter.
         */
        protected Void loadInBackground(Void... params) {
            PlaylistFragment.this.playlists = MediaLibrary.getInstance().getPlaylists(PlaylistFragment.this.getActivity(), false);
            PlaylistFragment.this.adapter = new PlaylistAdapter(PlaylistFragment.this.getActivity(), PlaylistFragment.this.playlists, PlaylistFragment.this);
            return null;
        }

        /**
         * Runs on the main thread and replaces the empty placeholder adapter set in onCreateView.
         */
        protected void showAdapter(Void result) {
            this.recyclerView.setAdapter(PlaylistFragment.this.adapter);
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
     * The dialog callback receives the typed name. After the playlist is created, refresh reloads
     * the list so the new entry appears.
     */
    public void showCreateDialog() {
        SleepTimerDialog.showNewPlaylistDialog(getActivity(), new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                MediaUtils.createPlaylist(PlaylistFragment.this.getActivity(), input.toString());
                PlaylistFragment.this.refresh();
            }
        });
    }

    @Override
    public void onPlaylistClick(Playlist playlist) {
        // The detail screen receives the playlist id and name as extras. The request goes through
        // the activity with code 10, so the result arrives in the activity's onActivityResult, not
        // in this fragment's.
        Intent intent = new Intent(getActivity(), PlaylistDetailActivity.class);
        intent.putExtra("playlist_id", playlist.getId());
        intent.putExtra("playlist_name", playlist.getName());
        getActivity().startActivityForResult(intent, 10);
        // Closes the expanded search field after the detail screen is started.
        if (this.searchView.isShown()) {
            MenuItemCompat.collapseActionView(this.searchItem);
        }
    }

    /**
     * Unlike the first load, this reloads only the data and keeps the adapter that already exists.
     * It uses the same Void[] delegation as PlaylistAdapterLoader.
     */
    public void refresh() {
        Log.d("Refresh", getClass().getSimpleName());
        new AsyncTask() {
            protected Void loadInBackground(Void... params) {
                // Runs on a background thread and replaces the full list that onQueryTextChange
                // filters from.
                PlaylistFragment.this.playlists = MediaLibrary.getInstance().getPlaylists(PlaylistFragment.this.getActivity(), false);
                return null;
            }

            protected void notifyAdapter(Void result) {
                // On the main thread, where the list reads the items. The adapter is null while the
                // load task runs; that load lists them.
                if (PlaylistFragment.this.adapter != null) {
                    PlaylistFragment.this.adapter.updateItems(PlaylistFragment.this.playlists);
                    PlaylistFragment.this.adapter.notifyDataSetChanged();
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

    /**
     * Case-insensitive substring match on names that keeps the input order. For the query "rock",
     * "Classic Rock" matches and "Jazz" does not; an empty query keeps every playlist, since every
     * string contains the empty string.
     */
    private ArrayList<Playlist> filterPlaylists(ArrayList<Playlist> playlists, String query) {
        String lowerQuery = query.toLowerCase();
        ArrayList<Playlist> filtered = new ArrayList<>();
        Iterator<Playlist> it = playlists.iterator();
        while (it.hasNext()) {
            Playlist playlist = it.next();
            if (playlist.getName().toLowerCase().contains(lowerQuery)) {
                filtered.add(playlist);
            }
        }
        return filtered;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this call onCreateOptionsMenu is never invoked, and the search box is never
        // wired to this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.main_menu_player, menu);
        // searchItem and searchView are kept in fields so that onPlaylistClick can collapse the
        // search after a tap.
        this.searchItem = menu.findItem(R.id.action_search);
        this.searchView = (SearchView) MenuItemCompat.getActionView(this.searchItem);
        this.searchView.setOnQueryTextListener(this);
        // Both callbacks return true, so the search item expands and collapses normally.
        MenuItemCompat.setOnActionExpandListener(this.searchItem, new MenuItemCompat.OnActionExpandListener() {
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
        // Empty placeholder until the playlists have been loaded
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
        // A new load starts each time the view is created. The loader holds this RecyclerView and
        // installs the real adapter into it when the load finishes.
        new PlaylistAdapterLoader(recyclerView).execute(new Void[0]);
        return rootView;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters from the full playlists list rather than from what is shown, so deleting
        // characters widens the result again. The adapter is null until the load task has run, and
        // the loaded list shows every playlist.
        if (this.adapter != null) {
            this.adapter.resetItems(filterPlaylists(this.playlists, query));
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; the list is already
        // filtered on each change.
        return false;
    }
}
