/*
 * Lists the artists from the media library in a vertical list with dividers, filters them by name
 * from the search box in the options menu, and opens a detail screen for a tapped artist.
 * onCreateView installs an empty placeholder adapter and starts ArtistLoadTask, which reads the
 * artists and builds an OtherListAdapter in the background and attaches it on the UI thread. The
 * artists field keeps the unfiltered list; each query change filters from it into the adapter, and
 * refresh() reads the library again and passes the new list to the same adapter. Until the first
 * load has finished the adapter is null, so search and refresh test it first.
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

import com.evrirex.musicplayernew.MusicPlayer.adapter.OtherListAdapter;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.custom_view.DividerItemDecoration;
import com.evrirex.musicplayernew.MusicPlayer.detail_activity.ArtistDetailActivity;
import com.evrirex.musicplayernew.MusicPlayer.model.AlbumSummary;
import com.evrirex.musicplayernew.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registers itself as the SearchView's query listener and as the adapter's click listener, so both
 * kinds of input come back to this instance.
 */
public class ArtistListFragment extends Fragment implements SearchView.OnQueryTextListener, OtherListAdapter.OnOtherClickListener {
    /**
     * Built once by ArtistLoadTask; refresh() reuses it with new data rather than creating a new
     * adapter.
     */
    private OtherListAdapter adapter;
    /**
     * Unfiltered artists from the library, typed as AlbumSummary. Search results never overwrite
     * it, so shortening a query brings entries back; refresh() replaces it with a newly read list.
     */
    private ArrayList<AlbumSummary> artists;
    /**
     * Assigned in onCreateOptionsMenu along with searchView; onItemClick reads both to collapse
     * the search box.
     */
    private MenuItem searchItem;
    private SearchView searchView;

    /**
     * The library read and adapter construction run in doInBackground; only setAdapter, which
     * changes the view, runs in onPostExecute on the UI thread.
     */
    class ArtistLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Kept from onCreateView so the finished adapter can be attached to this list.
         */
        final RecyclerView recyclerView;

        ArtistLoadTask(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        protected Void loadArtists(Void... voidArr) {
            // The host activity is the context for the library query.
            ArtistListFragment.this.artists = MediaLibrary.getInstance().getArtists(ArtistListFragment.this.getActivity());
            ArtistListFragment.this.adapter = new OtherListAdapter(ArtistListFragment.this.getActivity(), ArtistListFragment.this.artists, ArtistListFragment.this);
            return null;
        }

        protected void onArtistsLoaded(Void aVoid) {
            this.recyclerView.setAdapter(ArtistListFragment.this.adapter);
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            // Both overrides only delegate to the helpers above; the Void result is always null.
            return loadArtists(voidArr);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onArtistsLoaded(aVoid);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed for onCreateOptionsMenu to be called on this fragment; without it the search item
        // is never wired.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.main_menu_player, menu);
        this.searchItem = menu.findItem(R.id.action_search);
        // The cast relies on action_search in main_menu_player having a support SearchView as its
        // action view.
        this.searchView = (SearchView) MenuItemCompat.getActionView(this.searchItem);
        this.searchView.setOnQueryTextListener(this);
        // Both callbacks return true so the search item expands and collapses as usual, with no
        // other effect.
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
        // Draws a divider between rows of the single-column list.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // Empty placeholder adapter until the artists have been loaded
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
                // Never reached, because no view holders are created while getItemCount returns 0.
                return null;
            }
        });
        // Runs once the placeholder is in place; onPostExecute swaps in the real adapter.
        new ArtistLoadTask(recyclerView).execute(new Void[0]);
        return rootView;
    }

    @Override
    public void onItemClick(AlbumSummary artist) {
        Intent intent = new Intent(getActivity(), ArtistDetailActivity.class);
        intent.putExtra("artist_id", artist.getId());
        intent.putExtra("artist_name", artist.getName());
        // Started from the host activity with request code 10, so any result goes to the
        // activity's onActivityResult, not this fragment's.
        getActivity().startActivityForResult(intent, 10);
        // Hides the search box after a choice, only when it is currently shown.
        if (this.searchView.isShown()) {
            MenuItemCompat.collapseActionView(this.searchItem);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters the full artist list rather than the current result, so deleting characters
        // brings entries back. The adapter is null until the load task has run, and the
        // loaded list shows every entry.
        if (this.adapter != null) {
            this.adapter.setItems(filterArtists(this.artists, query));
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False hands submit back to the SearchView's default behaviour; the list is already
        // filtered on each text change.
        return false;
    }

    /**
     * Keeps artists whose getName() contains the query, ignoring case, in library order, in a new
     * list. For example "the" keeps "The Cure" and "Heathers" but not "Muse"; an empty query keeps
     * every artist.
     */
    private ArrayList<AlbumSummary> filterArtists(ArrayList<AlbumSummary> artists, String query) {
        query = query.toLowerCase();
        ArrayList<AlbumSummary> filtered = new ArrayList<>();
        Iterator<AlbumSummary> it = artists.iterator();
        while (it.hasNext()) {
            AlbumSummary artist = it.next();
            if (artist.getName().toLowerCase().contains(query)) {
                filtered.add(artist);
            }
        }
        return filtered;
    }

    /**
     * Reloads the artists into the existing adapter, once the load task has set it.
     */
    public void refresh() {
        // Logs the concrete class name under the tag "Refresh".
        Log.d("Refresh", getClass().getSimpleName());
        // Only re-reads the artists in the background; the adapter from the first load is kept and
        // updated in onRefreshed.
        new AsyncTask<Void, Void, Void>() {
            protected Void refreshArtists(Void... voidArr) {
                // Off the UI thread this only replaces the field; the adapter gets the list on the
                // UI thread.
                ArtistListFragment.this.artists = MediaLibrary.getInstance().getArtists(ArtistListFragment.this.getActivity());
                return null;
            }

            protected void onRefreshed(Void voidR) {
                // Runs on the UI thread, which is where the RecyclerView reads the items and has to
                // be notified. The adapter is null while the load task runs; that load lists them.
                if (ArtistListFragment.this.adapter != null) {
                    ArtistListFragment.this.adapter.replaceItems(ArtistListFragment.this.artists);
                    // Makes the RecyclerView rebind every visible row from the replaced items.
                    ArtistListFragment.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Void doInBackground(Void... voidArr) {
                return refreshArtists(voidArr);
            }

            @Override
            protected void onPostExecute(Void voidR) {
                onRefreshed(voidR);
            }
        }.execute(new Void[0]);
    }
}
