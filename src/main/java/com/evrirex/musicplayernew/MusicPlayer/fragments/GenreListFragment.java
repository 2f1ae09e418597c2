/*
 * Lists the music genres from the media library in a vertical list with dividers, filters them by
 * name from the search box in the options menu, and opens a genre detail screen on a tap.
 * onCreateView installs an empty placeholder adapter and starts GenreLoadTask, which reads the
 * genres and builds an OtherPlayerAdapter in the background and attaches it on the UI thread. The
 * genres field keeps the unfiltered list; query changes filter from it into the adapter through
 * resetItems, while refresh() reads the library again and passes the new list through updateItems.
 * Until the first load is done the adapter is null, so both paths check it first.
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

import com.evrirex.musicplayernew.MusicPlayer.adapter.OtherPlayerAdapter;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.custom_view.DividerItemDecoration;
import com.evrirex.musicplayernew.MusicPlayer.detail_activity.GenresDetailActivity;
import com.evrirex.musicplayernew.MusicPlayer.model.Genre;
import com.evrirex.musicplayernew.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Is both the SearchView's query listener and the adapter's item click listener, so typing and
 * taps come back to this instance.
 */
public class GenreListFragment extends Fragment implements SearchView.OnQueryTextListener, OtherPlayerAdapter.OnItemClickListener {
    /**
     * Created once by GenreLoadTask; later refreshes reuse it with new data.
     */
    private OtherPlayerAdapter adapter;
    /**
     * Unfiltered genres from the library. Filter results go only to the adapter, so every query
     * starts from this list; refresh() replaces it with a newly read one.
     */
    private ArrayList<Genre> genres;
    /**
     * Set with searchView in onCreateOptionsMenu and used by onItemClick to collapse the search
     * box.
     */
    private MenuItem searchItem;
    private SearchView searchView;

    /**
     * Reads the genres and constructs the adapter in doInBackground; only setAdapter, which
     * touches the view, runs on the UI thread in onPostExecute.
     */
    class GenreLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The list from onCreateView, kept so the loaded adapter can be attached.
         */
        final RecyclerView recyclerView;

        GenreLoadTask(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        protected Void loadGenres(Void... voidArr) {
            // The host activity is the context for the library query.
            GenreListFragment.this.genres = MediaLibrary.getInstance().getGenres(GenreListFragment.this.getActivity());
            GenreListFragment.this.adapter = new OtherPlayerAdapter(GenreListFragment.this.getActivity(), GenreListFragment.this.genres, GenreListFragment.this);
            return null;
        }

        protected void onGenresLoaded(Void aVoid) {
            this.recyclerView.setAdapter(GenreListFragment.this.adapter);
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            // Both overrides forward to the helpers above; the Void result is always null.
            return loadGenres(voidArr);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onGenresLoaded(aVoid);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Required for onCreateOptionsMenu to be called on this fragment, which sets up the search
        // item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.main_menu_player, menu);
        this.searchItem = menu.findItem(R.id.action_search);
        // The cast expects action_search in main_menu_player to carry a support SearchView as its
        // action view.
        this.searchView = (SearchView) MenuItemCompat.getActionView(this.searchItem);
        this.searchView.setOnQueryTextListener(this);
        // Returning true from both lets the item expand and collapse normally; nothing else is
        // done.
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
        // Draws dividers between the genre rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // Empty placeholder adapter until the genres have been loaded
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return 0;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // Not reached, because no view holders are created while getItemCount returns 0.
                return null;
            }
        });
        // Starts after the placeholder is set; onPostExecute swaps in the real adapter.
        new GenreLoadTask(recyclerView).execute(new Void[0]);
        return rootView;
    }

    @Override
    public void onItemClick(Genre genre) {
        Intent intent = new Intent(getActivity(), GenresDetailActivity.class);
        intent.putExtra("genres_id", genre.getId());
        intent.putExtra("genres_name", genre.getName());
        // Started from the host activity with request code 10, so any result arrives in the
        // activity's onActivityResult, not here.
        getActivity().startActivityForResult(intent, 10);
        // Closes the search box after a pick, only when it is on screen.
        if (this.searchView.isShown()) {
            MenuItemCompat.collapseActionView(this.searchItem);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters the full genre list rather than the current result, so deleting characters
        // brings genres back. This adapter takes filter results through resetItems and refreshes
        // through updateItems. The adapter is null until the load task has run, and the
        // loaded list shows every entry.
        if (this.adapter != null) {
            this.adapter.resetItems(filterGenres(this.genres, query));
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False gives submit back to the SearchView's default handling; results already follow
        // each keystroke.
        return false;
    }

    /**
     * Keeps genres whose getName() contains the query, ignoring case, in library order, in a new
     * list. For example "pop" keeps "Pop" and "K-Pop" but not "Jazz"; an empty query keeps every
     * genre.
     */
    private ArrayList<Genre> filterGenres(ArrayList<Genre> genres, String query) {
        query = query.toLowerCase();
        ArrayList<Genre> filtered = new ArrayList<>();
        Iterator<Genre> it = genres.iterator();
        while (it.hasNext()) {
            Genre genre = it.next();
            if (genre.getName().toLowerCase().contains(query)) {
                filtered.add(genre);
            }
        }
        return filtered;
    }

    /**
     * Reloads the genres into the existing adapter, once the load task has set it.
     */
    public void refresh() {
        // Logs the concrete class name under the tag "Refresh".
        Log.d("Refresh", getClass().getSimpleName());
        // Only re-reads the genres in the background; the adapter from the first load is kept and
        // updated in onRefreshed.
        new AsyncTask<Void, Void, Void>() {
            protected Void refreshGenres(Void... voidArr) {
                // Off the UI thread this only replaces the field; the adapter receives the list on
                // the UI thread.
                GenreListFragment.this.genres = MediaLibrary.getInstance().getGenres(GenreListFragment.this.getActivity());
                return null;
            }

            protected void onRefreshed(Void voidR) {
                // Runs on the UI thread, which is where the RecyclerView reads the items and has to
                // be notified. The adapter is null while the load task runs; that load lists them.
                if (GenreListFragment.this.adapter != null) {
                    GenreListFragment.this.adapter.updateItems(GenreListFragment.this.genres);
                    // Makes the RecyclerView rebind every visible row from the updated items.
                    GenreListFragment.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Void doInBackground(Void... voidArr) {
                return refreshGenres(voidArr);
            }

            @Override
            protected void onPostExecute(Void voidR) {
                onRefreshed(voidR);
            }
        }.execute(new Void[0]);
    }
}
