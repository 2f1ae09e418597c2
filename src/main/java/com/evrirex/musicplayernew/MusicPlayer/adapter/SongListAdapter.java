/*
 * Binds a list of songs to RecyclerView rows that show title, artist and album art, start playback
 * on tap, and open a per-row popup menu whose items depend on the list context. Playback and queue
 * actions are sent as custom commands through the activity's MediaControllerCompat. Deletions and
 * playlist edits go through MediaUtils and are then reported to the host activity. The adapter
 * keeps a song list and a cached id array that must stay in step: every method that changes the
 * list recomputes the ids, because playSong compares them with the saved queue. Each row's
 * listeners capture its index at bind time, so removals rebind the rows after the removed one.
 */
package com.evrirex.musicplayernew.MusicPlayer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrirex.musicplayernew.MusicPlayer.fragments.PlayerTabFragment;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.helpers.SleepTimerDialog;
import com.evrirex.musicplayernew.MusicPlayer.main.MainActivity;
import com.evrirex.musicplayernew.MusicPlayer.model.Playlist;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;
import com.evrirex.musicplayernew.MusicPlayer.util.FontUtils;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Host activity, used as the context for dialogs, menus, Glide and the media controller, and
     * as the target of notifyActivity.
     */
    private Activity activity;
    /**
     * Ids of the songs in list order, recomputed after each change to songs so playSong can tell
     * whether the saved queue still matches this list.
     */
    private long[] songIds;
    private ArrayList<Song> songs;
    /**
     * Left at 0 unless setPlaylistId is called; when showMenus is true, -1 selects the
     * auto-playlist menu in onBindViewHolder and any other value selects the playlist menu.
     */
    private long playlistId;
    /**
     * When false, rows get the plain song menu; when true, the menu is chosen from playlistId.
     */
    private boolean showMenus;
    /**
     * Created on first need and then reused, so extras from several actions build up in one result
     * intent; for example, a delete followed by an add leaves both flags set.
     */
    private Intent resultIntent;

    public SongListAdapter(Activity activity, ArrayList<Song> songs, boolean showMenus) {
        this.activity = activity;
        // The caller's list is kept by reference, so updateSongs later clears and refills that
        // same object.
        this.songs = songs;
        this.songIds = MediaUtils.getSongIds(songs);
        this.showMenus = showMenus;
    }

    private void showAddToPlaylistDialog(Song song) {
        MediaLibrary mediaLibrary = MediaLibrary.getInstance();
        ArrayList<Playlist> playlists = mediaLibrary.getPlaylists(activity, true);
        // The dialog callback maps the chosen row index back onto this same playlists list, so its
        // order must match the dialog's entries.
        SleepTimerDialog.showChoosePlaylistDialog(activity, playlists, new AddToPlaylistCallback(song, playlists));
    }

    private void showDeleteSongDialog(Song song, int position) {
        // Nothing changes until the dialog fires DeleteSongCallback, which carries the position
        // captured when the menu was bound.
        SleepTimerDialog.showDeleteSongDialog(activity, song, new DeleteSongCallback(position, song));
    }

    // Refreshes the tabs when hosted by MainActivity, otherwise reports the change as the activity result
    private void notifyActivity(String action) {
        // Only the delete action refreshes the whole tab set; every other action, such as adding
        // to or removing from a playlist, refreshes only the playlists.
        if (action.equalsIgnoreCase("action_delete_song")) {
            // Matched by class simple name, ignoring case, before the cast; the fragment is looked
            // up by the "TabFragment" tag and used without a null check.
            if (activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")) {
                MainActivity mainActivity = (MainActivity) activity;
                PlayerTabFragment tabFragment = (PlayerTabFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("TabFragment");
                tabFragment.refreshTabs(false);
            } else {
                if (resultIntent == null)
                    resultIntent = new Intent();
                // Each action name is written as a true boolean extra, and the result is set again
                // each time with the same growing intent.
                activity.setResult(Activity.RESULT_OK, resultIntent.putExtra(action, true));
            }
        } else {
            if (activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")) {
                MainActivity mainActivity = (MainActivity) activity;
                PlayerTabFragment tabFragment = (PlayerTabFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("TabFragment");
                tabFragment.refreshPlaylists();
            } else {
                if (resultIntent == null)
                    resultIntent = new Intent();
                activity.setResult(Activity.RESULT_OK, resultIntent.putExtra(action, true));
            }
        }
    }

    private void playSong(int pos) {
        Bundle bundle = new Bundle();
        SettingsStore settingsStore = SettingsStore.getInstance();
        // Arrays.equals checks length and order, so a reordered or filtered list also counts as
        // changed; for example, ids [3,5] against a saved [5,3] triggers a save.
        if (!Arrays.equals(songIds, settingsStore.loadSongIds(activity))) {
            settingsStore.saveQueue(activity, songs);
            // Flags that the queue was just replaced; when the lists match, only the index is
            // sent.
            bundle.putBoolean("list_change", true);
        }
        bundle.putInt("song_index", pos);
        // The index is a position in songs, and it matches the saved queue's index because the
        // queue was saved from this same list.
        MediaControllerCompat.getMediaController(activity).sendCommand("command_song_selected", bundle, null);
    }

    private void setSongMenuListener(SongViewHolder holder, int pos) {
        holder.menuButton.setOnClickListener(new SongMenuListener(holder, pos));
    }

    private void addToQueue(Song song) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // The song travels as a JSON string under "song_object", so the receiver of the command
        // must parse it back into a Song.
        String songInString = gson.toJson(song);
        Bundle bundle = new Bundle();
        bundle.putString("song_object", songInString);
        MediaControllerCompat.getMediaController(activity).sendCommand("command_add_to_queue", bundle, null);
    }

    private void removeFromPlaylist(Song song, int pos) {
        // The list, ids and row notifications change before the storage call.
        songs.remove(pos);
        this.songIds = MediaUtils.getSongIds(songs);
        notifyItemRemoved(pos);
        // Rebinds the rows from pos onward so their listeners pick up shifted indices; for
        // example, removing index 2 of 5 gives the old index 3 the new index 2.
        notifyItemRangeChanged(pos, getItemCount());
        MediaUtils.removeFromPlaylist(activity, song.getId(), playlistId);
        notifyActivity("action_remove_song_from_playlist");
    }

    private void setPlaylistMenuListener(SongViewHolder holder, int pos) {
        holder.menuButton.setOnClickListener(new PlaylistMenuListener(holder, pos));
    }

    /**
     * Same JSON payload as addToQueue; only the command name differs.
     */
    private void playNext(Song song) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String songInString = gson.toJson(song);
        Bundle bundle = new Bundle();
        bundle.putString("song_object", songInString);
        MediaControllerCompat.getMediaController(activity).sendCommand("command_play_next", bundle, null);
    }

    private void setAutoPlaylistMenuListener(SongViewHolder holder, int pos) {
        holder.menuButton.setOnClickListener(new AutoPlaylistMenuListener(holder, pos));
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_player, parent, false);
        return new SongViewHolder(v);
    }

    // First letter of the title, shown by the fast scroller
    @Override
    public String getSectionName(int i) {
        // An empty title yields an empty section label instead of throwing from charAt(0).
        return songs.get(i).getTitle().length() == 0 ? "" : Character.toString(songs.get(i).getTitle().charAt(0));
    }

    public void setPlaylistId(long playlistId) {
        // Read on each bind, so set it before rows are bound or rebind them afterward.
        this.playlistId = playlistId;
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int pos) {
        // The menu listener is set on every bind, replacing any left from the holder's previous
        // use, so the captured pos matches the current row.
        holder.bind(songs.get(pos), pos);
        if (!showMenus)
            setSongMenuListener(holder, pos);
        else {
            if (playlistId == -1)
                setAutoPlaylistMenuListener(holder, pos);
            else
                setPlaylistMenuListener(holder, pos);
        }
    }

    public void updateSongs(ArrayList<Song> songs) {
        // Refills the existing list in place without notifying; callers must notify the adapter
        // themselves for the rows to update.
        this.songs.clear();
        this.songs.addAll(songs);
        this.songIds = MediaUtils.getSongIds(this.songs);
    }

    public void resetSongs(ArrayList<Song> songs) {
        // A fresh list detaches the adapter from the list it held, leaving the caller's list
        // untouched, before the full refresh.
        this.songs = new ArrayList<>();
        this.songs.addAll(songs);
        this.songIds = MediaUtils.getSongIds(this.songs);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Row holder whose tap plays the song at its bound index.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Index of the bound song, overwritten on each bind because holders are recycled.
         */
        int position;
        TextView titleView;
        TextView subtitleView;
        ImageView artView;
        ImageView menuButton;

        SongViewHolder(View v) {
            super(v);
            // The click listener is set once at creation; the tap reads position at click time, so
            // it follows whatever was last bound.
            v.setOnClickListener(this);
            titleView = (TextView) v.findViewById(R.id.textTitle);
            subtitleView = (TextView) v.findViewById(R.id.textSubtitle);
            artView = (ImageView) v.findViewById(R.id.imgArt);
            menuButton = (ImageView) v.findViewById(R.id.imgMenu);

            titleView.setTypeface(FontUtils.getTypeface(activity, "Roboto-Regular"));
            subtitleView.setTypeface(FontUtils.getTypeface(activity, "Roboto-Regular"));
        }

        void bind(Song song, int pos) {
            position = pos;
            titleView.setText(song.getTitle());
            subtitleView.setText(song.getArtist());
            // Glide loads the art asynchronously and shows the placeholder until it arrives;
            // loading into artView again replaces the earlier request for this view.
            Glide.with(activity).load(MediaUtils.getAlbumArtUri(song.getAlbumId())).centerCrop().crossFade().placeholder(R.drawable.default_artoo).into(artView);
        }

        @Override
        public void onClick(View v) {
            playSong(position);
        }
    }

    /**
     * Dialog callback that adds the song to the picked playlist and then reports the change.
     */
    class AddToPlaylistCallback implements MaterialDialog.ListCallback {

        final Song song;
        final ArrayList<Playlist> playlists;

        AddToPlaylistCallback(Song song, ArrayList<Playlist> playlists) {
            this.song = song;
            this.playlists = playlists;
        }

        @Override
        public void onSelection(MaterialDialog dialog, View v, int pos, CharSequence text) {
            // pos is the chosen row in the dialog list, mapped to a playlist by the same index.
            MediaUtils.addSongToPlaylist(activity, song.getId(), playlists.get(pos).getId());
            notifyActivity("action_add_song_to_playlist");
        }
    }

    /**
     * Confirm callback holding the song and its row index from when the dialog was opened.
     */
    class DeleteSongCallback implements MaterialDialog.SingleButtonCallback {

        final int position;
        final Song song;

        DeleteSongCallback(int pos, Song song) {
            this.position = pos;
            this.song = song;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction action) {
            // Uses the position captured when the menu was bound; the list, ids and rows are
            // updated before the storage delete and the session command.
            songs.remove(position);

            songIds = MediaUtils.getSongIds(songs);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, getItemCount());

            MediaUtils.deleteSong(activity, song.getId());
            Bundle bundle = new Bundle();
            bundle.putLong("song_id", this.song.getId());
            // Sends the deleted song's id to the playback session after the MediaUtils delete.
            MediaControllerCompat.getMediaController(activity).sendCommand("command_delete_song", bundle, null);
            notifyActivity("action_delete_song");
        }
    }

    /**
     * Popup menu for rows in a plain song list, used when showMenus is false.
     */
    class SongMenuListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        final SongViewHolder holder;
        final int position;

        SongMenuListener(SongViewHolder holder, int pos) {
            this.holder = holder;
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            // Highlights the menu button while the popup is open; the dismiss listener restores
            // the dim tint and 0.38 alpha whether or not an item was picked.
            holder.menuButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorAccent));
            holder.menuButton.setAlpha(1f);
            PopupMenu popupMenu = new PopupMenu(activity, v);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    holder.menuButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.tintColorBlack));
                    holder.menuButton.setAlpha(0.38f);
                }
            });
            popupMenu.inflate(R.menu.song_menu_player);
            popupMenu.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every action reads songs at the captured position; menu ids not listed here are
            // ignored.
            switch (item.getItemId()) {
                case R.id.menu_add_to_queue:
                    addToQueue(songs.get(position));
                    break;
                case R.id.menu_add_to_playlist:
                    showAddToPlaylistDialog(songs.get(position));
                    break;
                case R.id.menu_play_next:
                    playNext(songs.get(position));
                    break;
                case R.id.menu_set_as_ringtone:
                    MediaUtils.setAsRingtone(activity, songs.get(position));
                    break;
                case R.id.menu_delete_song:
                    showDeleteSongDialog(songs.get(position), position);
                    break;
            }
            // Returning false leaves the click unconsumed.
            return false;
        }
    }

    /**
     * Menu for songs inside a user playlist: the same actions as SongMenuListener plus removal
     * from the playlist held in playlistId.
     */
    class PlaylistMenuListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        final SongViewHolder holder;
        final int position;

        PlaylistMenuListener(SongViewHolder holder, int pos) {
            this.holder = holder;
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            holder.menuButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorAccent));
            holder.menuButton.setAlpha(1f);
            PopupMenu popupMenu = new PopupMenu(activity, v);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    holder.menuButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.tintColorBlack));
                    holder.menuButton.setAlpha(0.38f);
                }
            });
            popupMenu.inflate(R.menu.song_in_playlist_menu_player);
            popupMenu.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_add_to_queue:
                    addToQueue(songs.get(position));
                    break;
                case R.id.menu_add_to_playlist:
                    showAddToPlaylistDialog(songs.get(position));
                    break;
                case R.id.menu_play_next:
                    playNext(songs.get(position));
                    break;
                case R.id.menu_set_as_ringtone:
                    MediaUtils.setAsRingtone(activity, songs.get(position));
                    break;
                case R.id.menu_remove_from_playlist:
                    // Removes only the playlist entry, unlike delete, which removes the song
                    // itself after the confirm dialog.
                    removeFromPlaylist(songs.get(position), position);
                    break;
                case R.id.menu_delete_song:
                    showDeleteSongDialog(songs.get(position), position);
                    break;
            }
            return false;
        }
    }

    /**
     * Used when playlistId is -1; it offers the plain song actions from its own menu resource,
     * with no remove-from-playlist entry.
     */
    class AutoPlaylistMenuListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        final SongViewHolder holder;
        final int position;

        AutoPlaylistMenuListener(SongViewHolder holder, int pos) {
            this.holder = holder;
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            holder.menuButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorAccent));
            holder.menuButton.setAlpha(1f);
            PopupMenu popupMenu = new PopupMenu(activity, v);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    holder.menuButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.tintColorBlack));
                    holder.menuButton.setAlpha(0.38f);
                }
            });
            popupMenu.inflate(R.menu.song_in_auto_playlist_menu_player);
            popupMenu.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_add_to_queue:
                    addToQueue(songs.get(position));
                    break;
                case R.id.menu_add_to_playlist:
                    showAddToPlaylistDialog(songs.get(position));
                    break;
                case R.id.menu_play_next:
                    playNext(songs.get(position));
                    break;
                case R.id.menu_set_as_ringtone:
                    MediaUtils.setAsRingtone(activity, songs.get(position));
                    break;
                case R.id.menu_delete_song:
                    showDeleteSongDialog(songs.get(position), position);
                    break;
            }
            return false;
        }
    }
}
