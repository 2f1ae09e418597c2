/*
 * Shows the songs of one playlist, chosen by an id from the launching intent, with header art, a
 * live search filter and a shuffle button. onCreate sets up the toolbar and an empty placeholder
 * list, then starts AlbumArtLoader. The loader queries MediaLibrary and builds a SongListAdapter
 * that is told the playlist id, then attaches it and loads the header art. Both onSongDeleted and
 * onPlaylistUpdated run the same playlist query again in the background and hand the result to the
 * adapter. The shared songs and adapter fields feed the search filter and the shuffle button.
 */
package com.evrirex.musicplayernew.MusicPlayer.detail_activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.MusicPlayer.adapter.SongListAdapter;
import com.evrirex.musicplayernew.MusicPlayer.custom_view.DividerItemDecoration;
import com.evrirex.musicplayernew.MusicPlayer.main.PlaybackActivity;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.helpers.ShufflePlayer;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;

import java.util.ArrayList;

public class PlaylistDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {
    /**
     * Full playlist contents from the most recent of the three loads; null before the first
     * finishes. Search builds filtered copies for the adapter and leaves this list as it is.
     */
    private ArrayList<Song> songs;
    private SongListAdapter adapter;
    /**
     * Set once in onCreate. The first load, both refresh callbacks and the adapter all use this
     * same id.
     */
    private long playlistId;

    @Override
    public void onSongDeleted() {
        super.onSongDeleted();
        Log.d("Refresh", getClass().getSimpleName() + " in updateList callback");
        // The query stays off the main thread, and the adapter is touched only in onPostExecute on
        // the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                songs = MediaLibrary.getInstance()
                        .getSongsByPlaylist(getApplicationContext(), playlistId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // adapter is null while the first load runs; that load lists the songs.
                if (adapter != null) {
                    adapter.updateSongs(songs);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();

    }

    @Override
    public void onPlaylistUpdated() {
        super.onPlaylistUpdated();
        Log.d("Refresh", getClass().getSimpleName() + " in updatePlaylist callback");
        // Same worker-thread query as the deletion refresh, since a playlist change can alter
        // which songs are shown.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                songs = MediaLibrary.getInstance()
                        .getSongsByPlaylist(getApplicationContext(), playlistId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // adapter is null while the first load runs; that load lists the songs.
                if (adapter != null) {
                    adapter.updateSongs(songs);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_player);
        Bundle extras = getIntent().getExtras();
        // A missing "playlist_id" extra reads as 0 from Bundle.getLong; the name is used only for
        // the toolbar title.
        playlistId = extras.getLong("playlist_id");
        String playlistName = extras.getString("playlist_name");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(playlistName);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.songList);
        LinearLayoutManager llm = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        // Empty placeholder adapter until the songs are loaded
        recyclerView.setAdapter(new RecyclerView.Adapter() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Not reached: getItemCount is zero, so RecyclerView never asks this placeholder
                // for a view holder.
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        ImageView imgArt = (ImageView) findViewById(R.id.imgArt);

        // Launched after the list view is configured, because onPostExecute replaces the
        // placeholder adapter on it.
        new AlbumArtLoader(recyclerView, imgArt).execute();

        FloatingActionButton fabShuffle = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fabShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands over songs, the complete playlist rather than the search-filtered rows;
                // songs remains null until the loader completes.
                ShufflePlayer.shuffleAndPlay(PlaylistDetailActivity.this, songs);
            }
        });
    }

    /**
     * First playlist load. The query and adapter construction run on a worker thread, and the
     * adapter attach and header art run on the main thread. It uses the views passed in from
     * onCreate.
     */
    class AlbumArtLoader extends AsyncTask<Void, Void, Void> {

        final RecyclerView recyclerView;
        final ImageView artView;

        AlbumArtLoader(RecyclerView recyclerView, ImageView artView) {
            this.recyclerView = recyclerView;
            this.artView = artView;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            songs = MediaLibrary.getInstance()
                    .getSongsByPlaylist(getApplicationContext(), playlistId);
            // The adapter is built with true here, where the folder and genre screens pass false.
            // It also gets the playlist id in the background step, so both are in place before
            // onPostExecute attaches it.
            adapter = new SongListAdapter(PlaylistDetailActivity.this, songs, true);
            adapter.setPlaylistId(playlistId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            recyclerView.setAdapter(adapter);
            // Only the first song's album supplies the art. An empty playlist loads the default
            // drawable directly, and the first branch also shows that drawable until the album
            // image is ready.
            if (songs.size() > 0) {
                Glide.with(getApplicationContext())
                        .load(MediaUtils.getAlbumArtUri(songs.get(0).getAlbumId()))
                        .centerCrop()
                        .crossFade()
                        .placeholder(R.drawable.default_artoo)
                        .into(artView);
            } else {
                Glide.with(getApplicationContext())
                        .load(R.drawable.default_artoo)
                        .into(artView);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu_player, menu);
        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
        // Every change to the query text is delivered to onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true permits the search action view to expand, and later to collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        return true;
    }

    /**
     * Filters from the unfiltered songs list each time, so shortening the query widens the results
     * again. adapter is null until loading finishes, and the loaded list shows every song.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (adapter == null) {
            return true;
        }
        adapter.resetSongs(MediaUtils.filterSongs(songs, query));
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returns false so SearchView applies its default submit handling; filtering is already
        // live in onQueryTextChange.
        return false;
    }
}
