/*
 * Lists the albums from the media library in a two-column grid, lets the search box in the options
 * menu narrow them by title, and opens a detail screen for a tapped album. onCreateView shows an
 * empty placeholder adapter and starts AlbumLoadTask, which reads the albums and builds the
 * AlbumGridAdapter off the UI thread, then attaches it on the UI thread. The albums field holds
 * the unfiltered list: each query change filters it into the adapter, and refresh() reads the
 * library again and hands the new list to the same adapter. Because the adapter stays null until
 * the first load has run, search and refresh check for it before use.
 */
package com.evrirex.musicplayernew.MusicPlayer.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrirex.musicplayernew.MusicPlayer.adapter.AlbumGridAdapter;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.detail_activity.AlbumDetailActivity;
import com.evrirex.musicplayernew.MusicPlayer.model.SongSummary;
import com.evrirex.musicplayernew.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Serves as both the query listener for the SearchView and the click listener passed to the
 * adapter, so typing and taps call back into this instance.
 */
public class AlbumListFragment extends Fragment implements SearchView.OnQueryTextListener, AlbumGridAdapter.OnAlbumClickListener {
    /**
     * Created once by AlbumLoadTask; refresh() feeds new data into this instance instead of making
     * another.
     */
    private AlbumGridAdapter adapter;
    /**
     * Unfiltered albums from the library; filter results go only to the adapter, so this list
     * stays whole and every query starts from it. refresh() replaces it with a newly read list.
     */
    private ArrayList<SongSummary> albums;
    /**
     * Set together with searchView in onCreateOptionsMenu and read in onItemClick to collapse the
     * search box.
     */
    private MenuItem searchItem;
    private SearchView searchView;

    /**
     * Splits the first load across threads: the library read and adapter construction happen in
     * doInBackground, and only setAdapter, which touches the view, runs in onPostExecute on the UI
     * thread.
     */
    class AlbumLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The list created in onCreateView, kept so the finished adapter can be attached to it.
         */
        final RecyclerView recyclerView;

        AlbumLoadTask(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        protected Void loadAlbums(Void... voidArr) {
            // The host activity is passed as the context for the library query.
            AlbumListFragment.this.albums = MediaLibrary.getInstance().getAlbums(AlbumListFragment.this.getActivity());
            AlbumListFragment.this.adapter = new AlbumGridAdapter(AlbumListFragment.this.getActivity(), AlbumListFragment.this.albums, AlbumListFragment.this);
            return null;
        }

        protected void onAlbumsLoaded(Void aVoid) {
            this.recyclerView.setAdapter(AlbumListFragment.this.adapter);
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            // doInBackground and onPostExecute only forward to the helpers above; the Void result
            // is always null.
            return loadAlbums(voidArr);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onAlbumsLoaded(aVoid);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this flag the fragment's onCreateOptionsMenu is not called, so the search item
        // and its listener would never be set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.main_menu_player, menu);
        this.searchItem = menu.findItem(R.id.action_search);
        // The cast expects action_search in main_menu_player to declare a support SearchView as
        // its action view.
        this.searchView = (SearchView) MenuItemCompat.getActionView(this.searchItem);
        this.searchView.setOnQueryTextListener(this);
        // Returning true from both callbacks lets the item expand and collapse normally; neither
        // does anything else.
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
        View rootView = layoutInflater.inflate(R.layout.fragment_grid_player, viewGroup, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.gridAlbum);
        // Span count 2: albums fill two columns, one cell each.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Empty placeholder adapter until the albums have been loaded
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
                // Not reached, since the RecyclerView creates no view holders while getItemCount
                // returns 0.
                return null;
            }
        });
        // Started after the placeholder is set, so the list has an adapter while empty; the loaded
        // adapter replaces it in onPostExecute.
        new AlbumLoadTask(recyclerView).execute(new Void[0]);
        return rootView;
    }

    @Override
    public void onItemClick(SongSummary album) {
        Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
        intent.putExtra("album_id", album.getId());
        intent.putExtra("album_name", album.getTitle());
        // Launched from the host activity with request code 10, so any result arrives in the
        // activity's onActivityResult rather than this fragment's.
        getActivity().startActivityForResult(intent, 10);
        // Closes the search box after a pick, but only when it is on screen.
        if (this.searchView.isShown()) {
            MenuItemCompat.collapseActionView(this.searchItem);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters the full album list rather than the current result, so deleting characters
        // brings albums back. The adapter is null until the load task has run, and the
        // loaded list shows every entry.
        if (this.adapter != null) {
            this.adapter.setItems(filterAlbums(this.albums, query));
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // followed every keystroke.
        return false;
    }

    /**
     * Case-insensitive substring match on getTitle(), kept in library order, into a new list. For
     * example the query "Ab" becomes "ab" and keeps "Abbey Road" and "Fab Four" but drops "Help";
     * an empty query keeps every album.
     */
    private ArrayList<SongSummary> filterAlbums(ArrayList<SongSummary> albums, String query) {
        query = query.toLowerCase();
        ArrayList<SongSummary> filtered = new ArrayList<>();
        Iterator<SongSummary> it = albums.iterator();
        while (it.hasNext()) {
            SongSummary album = it.next();
            if (album.getTitle().toLowerCase().contains(query)) {
                filtered.add(album);
            }
        }
        return filtered;
    }

    /**
     * Reloads the albums into the existing adapter, once the load task has set it.
     */
    public void refresh() {
        // Logs the concrete class name under the tag "Refresh".
        Log.d("Refresh", getClass().getSimpleName());
        // Unlike the load task, this one only re-reads the albums; the adapter built by the first
        // load is reused.
        new AsyncTask<Void, Void, Void>() {
            protected Void refreshAlbums(Void... voidArr) {
                // Runs off the UI thread and only swaps the field; the adapter receives the new
                // list in onRefreshed.
                AlbumListFragment.this.albums = MediaLibrary.getInstance().getAlbums(AlbumListFragment.this.getActivity());
                return null;
            }

            protected void onRefreshed(Void voidR) {
                // Runs on the UI thread, which is where the RecyclerView reads the items and has to
                // be notified. The adapter is null while the load task runs; that load lists them.
                if (AlbumListFragment.this.adapter != null) {
                    AlbumListFragment.this.adapter.replaceItems(AlbumListFragment.this.albums);
                    // Makes the RecyclerView rebind every visible row from the replaced items.
                    AlbumListFragment.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Void doInBackground(Void... voidArr) {
                return refreshAlbums(voidArr);
            }

            @Override
            protected void onPostExecute(Void voidR) {
                onRefreshed(voidR);
            }
        }.execute(new Void[0]);
    }
}
