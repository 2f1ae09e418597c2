/*
 * Shows the songs of one album, chosen by the launching intent, with its cover art in a collapsing
 * toolbar. onCreate builds the views and starts AlbumArtLoader, which reads the album's songs off
 * the main thread and builds the SongListAdapter. Back on the main thread it attaches the adapter
 * and loads the art. The songs and adapter fields are shared by that loader, the refresh after a
 * deletion, the search filter and the shuffle button. Until the loader finishes, adapter is null
 * and songs may be null.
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
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.helpers.ShufflePlayer;
import com.evrirex.musicplayernew.MusicPlayer.custom_view.DividerItemDecoration;
import com.evrirex.musicplayernew.MusicPlayer.main.PlaybackActivity;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;

import java.util.ArrayList;

public class AlbumDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {
    /**
     * Full, unfiltered song list for the album. Search filters from it and shuffle plays it.
     */
    private ArrayList<Song> songs;
    private SongListAdapter adapter;
    /**
     * Album id read from the album_id extra. It is used both for the song query and for the art
     * URI.
     */
    private long albumId;


    @Override
    public void onSongDeleted() {
        super.onSongDeleted();
        Log.d("Refresh", this.getClass().getSimpleName());
        // The song list is re-queried off the main thread. The adapter takes it and redraws in
        // onPostExecute, which runs on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                songs = MediaLibrary.getInstance().getSongsByAlbum(AlbumDetailActivity.this, albumId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // adapter is null while the first load runs; that load lists the songs.
                if (adapter != null) {
                    adapter.updateSongs(songs);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_player);
        // getExtras() must not be null, so this activity has to be started with extras. A missing
        // album_id reads as 0.
        albumId = (getIntent().getExtras().getLong("album_id"));
        final String albumName = (getIntent().getExtras().getString("album_name"));
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(albumName);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.songList);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        // With zero items, RecyclerView never calls onCreateViewHolder, so its null return is
        // never used. The loader later replaces this adapter.
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
        final ImageView artView = (ImageView) findViewById(R.id.imgArt);
        new AlbumArtLoader(recyclerView, artView).execute();
        final FloatingActionButton fabShuffle = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fabShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Uses the full songs field rather than the filtered rows, so a search does not
                // narrow what is shuffled. Before the first load finishes, songs is still null.
                ShufflePlayer.shuffleAndPlay(AlbumDetailActivity.this, songs);
            }
        });
    }

    /**
     * Reads the album's songs in the background, then attaches the adapter and starts the cover
     * image load on the main thread. It writes the activity's songs and adapter fields.
     */
    class AlbumArtLoader extends AsyncTask<Void, Void, Void> {
        final RecyclerView recyclerView;
        final ImageView artView;

        AlbumArtLoader(final RecyclerView recyclerView, final ImageView artView) {
            this.recyclerView = recyclerView;
            this.artView = artView;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            songs = MediaLibrary.getInstance().getSongsByAlbum(AlbumDetailActivity.this, albumId);
            // Built off the main thread but attached to the view only in onPostExecute, which runs
            // on the main thread.
            adapter = new SongListAdapter(AlbumDetailActivity.this, songs, false);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            recyclerView.setAdapter(adapter);
            // Passing the application context to Glide ties the request to the app rather than to
            // this activity. The placeholder shows until the art arrives, and centerCrop fills the
            // view.
            Glide.with(getApplicationContext()).load(MediaUtils.getAlbumArtUri(albumId)).centerCrop().crossFade().placeholder(R.drawable.default_artoo).into(artView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning true below makes the inflated menu show.
        getMenuInflater().inflate(R.menu.main_menu_player, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // Both callbacks return true, so the search action view can expand and collapse normally.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String newText) {
        // Returning false lets the SearchView carry out its default submit action, since filtering
        // already happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Filters the full song list each time, so removing characters widens the result again;
        // adapter is null until loading finishes, and the loaded list shows every song.
        if (adapter != null) {
            adapter.resetSongs(MediaUtils.filterSongs(songs, newText));
        }
        return true;
    }
}
