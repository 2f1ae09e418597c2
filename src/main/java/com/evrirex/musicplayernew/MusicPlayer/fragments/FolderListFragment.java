/*
 * Shows the music folders from the media library in a vertical list with dividers, narrows them by
 * title from the search box in the options menu, and opens a folder detail screen for the tapped
 * folder. onCreateView sets an empty placeholder adapter and starts FolderLoadTask, which reads
 * the folders and builds a FolderAdapter in the background, then attaches it on the UI thread. The
 * folders field keeps the unfiltered list, each query change filters from it into the adapter, and
 * refresh() reads the library again and gives the new list to the same adapter. The adapter is
 * null until the first load ends, so search and refresh check it before use.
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

import com.evrirex.musicplayernew.MusicPlayer.adapter.FolderAdapter;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.custom_view.DividerItemDecoration;
import com.evrirex.musicplayernew.MusicPlayer.detail_activity.FolderDetailActivity;
import com.evrirex.musicplayernew.MusicPlayer.model.TrackTags;
import com.evrirex.musicplayernew.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as the SearchView's query listener and as the adapter's folder click listener, so both
 * route back into this instance.
 */
public class FolderListFragment extends Fragment implements SearchView.OnQueryTextListener, FolderAdapter.OnFolderClickListener {
    /**
     * Made once by FolderLoadTask; refresh() later pushes new data into this same adapter.
     */
    private FolderAdapter adapter;
    /**
     * Unfiltered folders from the library, each a TrackTags with a title and a path. Only the
     * adapter receives filter results, so this list is the base for every query; refresh()
     * replaces it.
     */
    private ArrayList<TrackTags> folders;
    /**
     * Set with searchView in onCreateOptionsMenu; onItemClick uses both to close the search box.
     */
    private MenuItem searchItem;
    private SearchView searchView;

    /**
     * Reads the folders and builds the adapter in doInBackground; only setAdapter, which touches
     * the view, runs on the UI thread in onPostExecute.
     */
    class FolderLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Kept from onCreateView so the loaded adapter can be set on it.
         */
        final RecyclerView recyclerView;

        FolderLoadTask(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        protected Void loadFolders(Void... voidArr) {
            // The host activity supplies the context for the library query.
            FolderListFragment.this.folders = MediaLibrary.getInstance().getFolders(FolderListFragment.this.getActivity());
            FolderListFragment.this.adapter = new FolderAdapter(FolderListFragment.this.getActivity(), FolderListFragment.this.folders, FolderListFragment.this);
            return null;
        }

        protected void onFoldersLoaded(Void aVoid) {
            this.recyclerView.setAdapter(FolderListFragment.this.adapter);
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            // Both overrides just delegate to the helpers; the Void result is always null.
            return loadFolders(voidArr);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onFoldersLoaded(aVoid);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this, onCreateOptionsMenu is not called for the fragment and the search item is
        // never set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.main_menu_player, menu);
        this.searchItem = menu.findItem(R.id.action_search);
        // Expects main_menu_player to give action_search a support SearchView as its action view.
        this.searchView = (SearchView) MenuItemCompat.getActionView(this.searchItem);
        this.searchView.setOnQueryTextListener(this);
        // Both callbacks return true, letting the item expand and collapse with no extra work.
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
        // Divider lines between the folder rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // Empty placeholder adapter until the folders have been loaded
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
                // Not reached, since no view holders are made while getItemCount returns 0.
                return null;
            }
        });
        // Starts after the placeholder is set; the loaded adapter replaces it when the task
        // finishes.
        new FolderLoadTask(recyclerView).execute(new Void[0]);
        return rootView;
    }

    @Override
    public void onItemClick(TrackTags folder) {
        Intent intent = new Intent(getActivity(), FolderDetailActivity.class);
        // The detail screen gets the folder's path along with its title, which is the only field
        // the search matches.
        intent.putExtra("root_folder_path", folder.getPath());
        intent.putExtra("root_folder_name", folder.getTitle());
        // Started from the host activity with request code 10, so any result goes to the
        // activity's onActivityResult rather than this fragment's.
        getActivity().startActivityForResult(intent, 10);
        // Closes the search box after a tap, only when it is showing.
        if (this.searchView.isShown()) {
            MenuItemCompat.collapseActionView(this.searchItem);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters the full folder list rather than the current result, so deleting characters
        // brings folders back. The adapter is null until the load task has run, and the
        // loaded list shows every entry.
        if (this.adapter != null) {
            this.adapter.setItems(filterFolders(this.folders, query));
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False leaves submit to the SearchView's default handling; filtering has already run on
        // each change.
        return false;
    }

    /**
     * Case-insensitive substring match on getTitle() only, so the path held in getPath() is
     * never searched. Keeps the original order and only reads the input. An empty query keeps
     * every folder.
     */
    private ArrayList<TrackTags> filterFolders(ArrayList<TrackTags> folders, String query) {
        query = query.toLowerCase();
        ArrayList<TrackTags> filtered = new ArrayList<>();
        Iterator<TrackTags> it = folders.iterator();
        while (it.hasNext()) {
            TrackTags folder = it.next();
            // Example: the query "Rock" becomes "rock" and keeps a folder titled "Classic Rock"
            // but not one titled "Jazz".
            if (folder.getTitle().toLowerCase().contains(query)) {
                filtered.add(folder);
            }
        }
        return filtered;
    }

    /**
     * Reloads the folders into the existing adapter, once the load task has set it.
     */
    public void refresh() {
        // Logs the concrete class name under the tag "Refresh".
        Log.d("Refresh", getClass().getSimpleName());
        // Only re-reads the folders in the background; the adapter built by the first load is
        // reused in onRefreshed.
        new AsyncTask<Void, Void, Void>() {
            protected Void refreshFolders(Void... voidArr) {
                // Off the UI thread this only swaps the field; the adapter gets the new list on
                // the UI thread.
                FolderListFragment.this.folders = MediaLibrary.getInstance().getFolders(FolderListFragment.this.getActivity());
                return null;
            }

            protected void onRefreshed(Void voidR) {
                // Runs on the UI thread, which is where the RecyclerView reads the items and has to
                // be notified. The adapter is null while the load task runs; that load lists them.
                if (FolderListFragment.this.adapter != null) {
                    FolderListFragment.this.adapter.replaceItems(FolderListFragment.this.folders);
                    // Makes the RecyclerView rebind every visible row from the replaced items.
                    FolderListFragment.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Void doInBackground(Void... voidArr) {
                return refreshFolders(voidArr);
            }

            @Override
            protected void onPostExecute(Void voidR) {
                onRefreshed(voidR);
            }
        }.execute(new Void[0]);
    }
}
