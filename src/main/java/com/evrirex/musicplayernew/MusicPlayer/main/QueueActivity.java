/*
 * Screen that shows the saved song list in a drag-reorderable list and lets the user pick a
 * playlist whose id is handed to the adapter. onCreate loads the list from SettingsStore into a
 * QueueAdapter, wraps it for drag-and-drop, and wires the button that opens the playlist chooser.
 * The session hooks inherited from BaseMediaActivity refresh the list. Connection or new metadata
 * rebinds every row, while a playback-state change rebinds the single row at the index saved in
 * SettingsStore. ItemClickListener maps the chosen dialog position back to its Playlist.
 */
package com.evrirex.musicplayernew.MusicPlayer.main;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.evrirex.musicplayernew.MusicPlayer.adapter.QueueAdapter;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.helpers.SleepTimerDialog;
import com.evrirex.musicplayernew.MusicPlayer.custom_view.DividerItemDecoration;
import com.evrirex.musicplayernew.MusicPlayer.model.Playlist;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.AdRotator;
import com.evrirex.musicplayernew.tinytunes.ThemeHelper;

import java.util.ArrayList;

public class QueueActivity extends BaseMediaActivity {
    private QueueAdapter adapter;
    public View rootView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue_player);

        // Each queue screen keeps its own window's root view, which goes with the screen.
        rootView = getWindow().getDecorView().getRootView();

        ThemeHelper.applyTheme(getApplicationContext(), rootView);

        AdRotator.rotateAds(getApplicationContext());

        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerViewDragDropManager dragManager = new RecyclerViewDragDropManager();
        // The song list is read once, when the screen is created.
        adapter = new QueueAdapter(this, SettingsStore.getInstance().loadSongList(this));
        RecyclerView songList = (RecyclerView) findViewById(R.id.songList);
        songList.addItemDecoration(new DividerItemDecoration(this));
        songList.setLayoutManager(new LinearLayoutManager(this));
        // The list is given whatever dragManager.createWrappedAdapter returns for adapter, while the
        // notify calls in this class go to adapter itself.
        songList.setAdapter(dragManager.createWrappedAdapter(adapter));
        dragManager.attachRecyclerView(songList);

        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlaylistPicker();
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen, like onSupportNavigateUp in the base class; other items go to
        // the default handling.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onMetadataChanged(MediaMetadataCompat metadata) {
        super.onMetadataChanged(metadata);
        // Null metadata is ignored; otherwise every row is rebound.
        if(metadata != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onControllerConnected(MediaControllerCompat controller) {
        super.onControllerConnected(controller);
        // Rebinds all rows when the controller arrives, after the adapter was first filled in
        // onCreate.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
        super.onPlaybackStateChanged(state);
        if(state != null) {
            SettingsStore settingsStore = SettingsStore.getInstance();
            // Only the row at the saved index is refreshed; for example, with index 3 saved, row 3
            // is rebound and the others are left as they are.
            int songIndex = settingsStore.loadSongIndex(this);
            adapter.notifyItemChanged(songIndex);
        }
    }

    private void showPlaylistPicker() {
        MediaLibrary library = MediaLibrary.getInstance();
        ArrayList<Playlist> items = library.getPlaylists(this, true);
        // The listener gets the same list the dialog shows, so a tapped position maps straight to
        // its Playlist.
        SleepTimerDialog.showChoosePlaylistDialog(this, items, new ItemClickListener(items));
    }

    /**
     * Holds the playlists so onSelection can turn a dialog position back into a playlist; position
     * 0 is the first item of the list shown.
     */
    class ItemClickListener implements MaterialDialog.ListCallback {
        final ArrayList<Playlist> playlists;

        ItemClickListener(ArrayList<Playlist> playlists) {
            this.playlists = playlists;
        }

        @Override
        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
            Playlist playlist = playlists.get(position);
            adapter.addAllSongsToPlaylist(playlist.getId());
        }
    }
}
