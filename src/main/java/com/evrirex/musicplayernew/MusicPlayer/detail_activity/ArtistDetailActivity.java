/*
 * Lists every song by one artist, chosen by the artist_id and artist_name extras, under a
 * collapsing toolbar whose image comes from the first song's album. onCreate wires up the views
 * and runs ArtistArtLoader, which queries the songs and builds the SongListAdapter off the main
 * thread. Back on the main thread it attaches the adapter and picks the header art. The songs
 * field feeds the shuffle button, the search filter and the reload after a deletion. adapter stays
 * null until the loader's background step assigns it.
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

public class ArtistDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {
    /**
     * Unfiltered artist song list. Search filters from it and hands the result to the adapter
     * without replacing this field.
     */
    private ArrayList<Song> songs;
    private SongListAdapter adapter;
    /**
     * Artist id from the artist_id extra, passed to every song query on this screen.
     */
    private long artistId;


    @Override
    public void onSongDeleted() {
        super.onSongDeleted();
        Log.d("Refresh", this.getClass().getSimpleName());
        // Reloads the artist's songs off the main thread. They are handed to the adapter and the
        // redraw is requested in onPostExecute on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                songs = MediaLibrary.getInstance().getSongsByArtist(ArtistDetailActivity.this.getApplicationContext(), artistId);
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
        final String artistName = (getIntent().getExtras().getString("artist_name"));
        // The intent must carry extras, or getExtras() returns null and this line throws. An
        // absent artist_id gives 0.
        artistId = (getIntent().getExtras().getLong("artist_id"));
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(artistName);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.songList);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        // With getItemCount at 0, this adapter never creates holders, so the null from
        // onCreateViewHolder is not reached before the loader swaps in SongListAdapter.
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
        new ArtistArtLoader(recyclerView, artView).execute();
        final FloatingActionButton fabShuffle = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fabShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Shuffles the whole loaded list even while a search shows fewer rows. songs is
                // null until the first load has run.
                ShufflePlayer.shuffleAndPlay(ArtistDetailActivity.this, songs);
            }
        });
    }

    /**
     * The background step fills songs and creates the adapter. The main-thread step installs the
     * adapter and chooses the header image.
     */
    class ArtistArtLoader extends AsyncTask<Void, Void, Void> {
        final RecyclerView recyclerView;
        final ImageView artView;

        ArtistArtLoader(final RecyclerView recyclerView, final ImageView artView) {
            this.recyclerView = recyclerView;
            this.artView = artView;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            songs = MediaLibrary.getInstance().getSongsByArtist(ArtistDetailActivity.this.getApplicationContext(), artistId);
            adapter = new SongListAdapter(ArtistDetailActivity.this, songs, false);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Replaces the zero-item adapter set in onCreate with the loaded list.
            recyclerView.setAdapter(adapter);
            // An artist with no songs has no album to take art from, so the default drawable is
            // loaded directly. Example: if the first song's album id is 42, the header shows that
            // album's art, with the default drawable as placeholder.
            if (songs.size() > 0)
                Glide.with(getApplicationContext()).load(MediaUtils.getAlbumArtUri(songs.get(0).getAlbumId())).centerCrop().crossFade().placeholder(R.drawable.default_artoo).into(artView);
            else
                Glide.with(getApplicationContext()).load(R.drawable.default_artoo).into(artView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The same search menu as the album screen; this activity receives its query callbacks.
        getMenuInflater().inflate(R.menu.main_menu_player, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // Returning true from both callbacks lets the search view open and close.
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
        // False leaves submit handling to the SearchView's default behavior, since results already
        // update on every keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Filters from the unfiltered songs list on every change, so a shorter query brings back
        // earlier matches. adapter is null until loading finishes, and the loaded list shows every
        // song.
        if (adapter != null) {
            adapter.resetSongs(MediaUtils.filterSongs(songs, newText));
        }
        return true;
    }
}
