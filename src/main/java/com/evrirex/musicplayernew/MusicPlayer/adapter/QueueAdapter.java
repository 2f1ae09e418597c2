/*
 * Shows the playback queue as a draggable, fast-scrollable list whose rows open a per-song menu
 * and start playback when tapped. The adapter edits the songs list it is given in place and keeps
 * the current-song index stored in SettingsStore aligned with it whenever rows move or are
 * removed, so that bindSong highlights the right row. Each queue change is applied to the local
 * list first, then the view is notified, and then a matching custom command is sent through the
 * activity's MediaControllerCompat so the playback side can mirror it. Actions on playlists or the
 * library also set boolean flags on the activity's result intent.
 */
package com.evrirex.musicplayernew.MusicPlayer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.helpers.SleepTimerDialog;
import com.evrirex.musicplayernew.MusicPlayer.model.Playlist;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;
import com.evrirex.musicplayernew.MusicPlayer.util.FontUtils;
import com.evrirex.musicplayernew.MusicPlayer.util.ForegroundUtils;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class QueueAdapter extends RecyclerView.Adapter
        implements DraggableItemAdapter, FastScrollRecyclerView.SectionedAdapter {

    /**
     * Used as the context for settings, dialogs, fonts, Glide and the media controller, and as the
     * target of setResult.
     */
    private Activity activity;

    /**
     * Reordered and shrunk in place by drags and removals, so positions here must match the
     * positions the playback side is told about in each command.
     */
    private ArrayList<Song> songs;
    /**
     * Created on first use and reused afterwards, so flags from earlier actions stay on the result
     * as new ones are added.
     */
    private Intent resultIntent;

    public QueueAdapter(Activity activity, ArrayList<Song> songs){
        // Stable ids come from getItemId, which returns the song id, so RecyclerView and the drag
        // library can follow a row as it moves.
        this.setHasStableIds(true);
        this.activity = activity;
        this.songs = songs;
    }

    @Override
    public String getSectionName(int position) {
        // The fast-scroll bubble shows the first character of the title; an empty title gives an
        // empty label instead of failing on charAt(0).
        return songs.get(position).getTitle().length() == 0 ? ""
                : Character.toString(songs.get(position).getTitle().charAt(0));
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return getDragInfo((QueueViewHolder) holder, position);
    }

    public ItemDraggableRange getDragInfo(QueueViewHolder holder, int position) {
        // Returns null, so the adapter supplies no drag range of its own.
        return null;
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return canStartDrag((QueueViewHolder) holder, position, x, y);
    }

    public boolean canStartDrag(QueueViewHolder holder, int position, int x, int y) {
        View container = holder.container;
        ImageView dragView = holder.dragView;
        // The touch point arrives in RecyclerView coordinates and is shifted into the container's
        // own space by subtracting its left edge plus its translation, rounded by adding 0.5
        // before the int cast; the same is done for y on the next line. A drag starts only if that
        // local point falls on the drag handle.
        int localX = x - (container.getLeft() + (int) (ViewCompat.getTranslationX(container) + 0.5f));
        int localY = y - (container.getTop() + (int) (ViewCompat.getTranslationY(container) + 0.5f));

        return MediaUtils.isOverDragView(dragView, localX, localY);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Moving a row onto itself changes nothing, so no index update, notification or command is
        // sent.
        if (fromPosition != toPosition) {
            Song song = songs.remove(fromPosition);
            songs.add(toPosition, song);
            // The stored index is shifted so that it keeps pointing at the same song. With the
            // current song at 3, moving row 5 to row 1 pushes it down to 4, and moving row 1 to
            // row 4 pulls it up to 2; if the current row itself is dragged from 3 to 0, the new
            // index is simply 0. Moves that stay wholly above or below the current row leave it as
            // it is.
            int currentSongIndex = SettingsStore.getInstance().loadSongIndex(activity);
            if(fromPosition == currentSongIndex){
                // dragging current song index
                SettingsStore.getInstance().saveSongIndex(activity, toPosition);
                Log.d(getClass().getSimpleName(), "fromPosition = currentSongIndex");
            }
            else if(fromPosition > currentSongIndex && toPosition <= currentSongIndex){
                // dragging out of current song index
                SettingsStore.getInstance().saveSongIndex(activity, currentSongIndex + 1);
                Log.d(getClass().getSimpleName(), "fromPosition > currentSongIndex && toPosition <= currentSongIndex");
            }
            else if(fromPosition < currentSongIndex && toPosition >= currentSongIndex){
                // dragging in to current song index
                SettingsStore.getInstance().saveSongIndex(activity, currentSongIndex - 1);
                Log.d(getClass().getSimpleName(), "fromPosition < currentSongIndex && toPosition >= currentSongIndex");
            }

            // The list is notified only after both the data and the stored index have been
            // updated.
            notifyItemMoved(fromPosition, toPosition);

            // Update queue
            Bundle queueCommand = new Bundle();
            queueCommand.putInt("move_from_position", fromPosition);
            queueCommand.putInt("move_to_position", toPosition);
            // The playback side is told the same from and to positions, so its queue order ends up
            // the same as this list.
            MediaControllerCompat.getMediaController(activity)
                    .sendCommand("command_move_song", queueCommand, null);
        }
    }

    @Override
    public boolean onCheckCanDrop(int fromPosition, int toPosition) {
        // Any drop target is accepted.
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createQueueViewHolder(parent, viewType);
    }

    public QueueViewHolder createQueueViewHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new QueueViewHolder(inflater.inflate(R.layout.list_item_queue_player, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((QueueViewHolder) holder, position);
    }

    public void addAllSongsToPlaylist(long playlist_id){
        // A null or empty queue returns before the result flag is set.
        if(songs == null || songs.size() == 0)
            return;

        // Each song is added by id, one call per song, in queue order.
        for(int i=0; i<songs.size(); i++)
            MediaUtils.addSongToPlaylist(activity, songs.get(i).getId(), playlist_id);
        putResultExtra("action_add_all_song_to_playlist");
    }

    public void bindItem(QueueViewHolder holder, int position){
        // Text, art and highlight are bound first; the menu listener then captures this position.
        holder.bindSong(songs.get(position), position);
        bindMenuListener(holder, position);

        // STATE_FLAG_IS_UPDATED is the int sign bit, so the test below must be "!= 0"; "> 0" would
        // never match it.
        final int dragState = holder.getDragStateFlags();

        // drag state was updated
        if ((dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
            int bgResId;

            // item is being actively dragged
            if ((dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.drawable.bg_item_dragging_active_state;

                // Only the actively dragged row gets the dragging background and the foreground
                // change; every other updated row goes back to the normal background.
                ForegroundUtils.applyForeground(holder.container.getForeground());

            } else {
                bgResId = R.drawable.bg_item_normal_state;
            }

            holder.container.setBackgroundResource(bgResId);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as an empty queue.
        return songs == null ? 0 : songs.size();
    }

    @Override
    public long getItemId(int position){
        return songs.get(position).getId();
    }

    private void bindMenuListener(QueueViewHolder holder, int position){
        holder.menuView.setOnClickListener(new ItemMenuListener(holder, position));
    }

    class ItemMenuListener implements View.OnClickListener{

        /**
         * The holder and position are fixed when the row is bound, so menu actions act on the
         * position the row had at that time.
         */
        final QueueViewHolder holder;
        final int position;

        ItemMenuListener(QueueViewHolder holder, int position){
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // While the popup is open the menu icon is tinted with the accent colour at full
            // opacity; the dismiss listener below puts back the dark tint and the 0.38 alpha.
            holder.menuView.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorAccent));
            holder.menuView.setAlpha(1f);

            PopupMenu popupMenu = new PopupMenu(activity, v);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()){

                        // The song is looked up again in the list at the captured position when
                        // the item is chosen, not when the menu was opened.
                        case R.id.menu_add_to_playlist:
                            showAddToPlaylistDialog(songs.get(position));
                            break;

                        case R.id.menu_delete_song:
                            showDeleteDialog(songs.get(position), position);
                            break;

                        case R.id.menu_remove_from_queue:
                            removeFromQueue(position);
                            break;

                        case R.id.menu_set_as_ringtone:
                            MediaUtils.setAsRingtone(activity, songs.get(position));
                            break;
                    }

                    return false;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    holder.menuView.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.tintColorBlack));
                    holder.menuView.setAlpha(0.38f);
                }
            });

            popupMenu.inflate(R.menu.song_queue_menu_player);
            popupMenu.show();
        }
    }

    public class QueueViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener{

        /**
         * Set on each bind so that a tap on the row plays the song at the position it was last
         * bound to.
         */
        int position;
        ImageView artView;
        TextView titleView;
        TextView subtitleView;

        ImageView menuView;
        ImageView dragView;
        FrameLayout container;

        QueueViewHolder(View view){
            super(view);
            view.setOnClickListener(this);
            titleView = (TextView) view.findViewById(R.id.textTitle);
            subtitleView = (TextView) view.findViewById(R.id.textSubtitle);

            dragView = (ImageView) view.findViewById(R.id.dragView);
            artView = (ImageView) view.findViewById(R.id.imgArt);
            menuView = (ImageView) view.findViewById(R.id.imgMenu);
            container = (FrameLayout) view.findViewById(R.id.container);

            // The same Roboto-Regular typeface is applied to both text views once per holder, not
            // on every bind.
            titleView.setTypeface(FontUtils.getTypeface(activity, "Roboto-Regular"));
            subtitleView.setTypeface(FontUtils.getTypeface(activity, "Roboto-Regular"));
        }

        void bindSong(Song song, int position){

            this.position = position;

            titleView.setText(song.getTitle());
            subtitleView.setText(song.getArtist());
            // Album art is loaded from the song's album id, with a placeholder image shown until
            // it loads.
            Glide.with(activity).load(MediaUtils.getAlbumArtUri(song.getAlbumId()))
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.default_artoo)
                    .into(artView);

            // Both the playback state and the current index are read from SettingsStore on every
            // bind, so rebinding a row is enough to refresh its highlight.
            int state = SettingsStore.getInstance().loadSongState(activity);

            // check for current song index
            if(position != SettingsStore.getInstance().loadSongIndex(activity)){
                titleView.setTextColor(activity.getResources().getColor(R.color.tintColorBlack));
                subtitleView.setTextColor(activity.getResources().getColor(R.color.tintColorBlack));

                titleView.setAlpha(0.87f);
                subtitleView.setAlpha(0.54f);
            }

            // now on playing
            else if(state == PlaybackStateCompat.STATE_PLAYING){
                titleView.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                subtitleView.setTextColor(activity.getResources().getColor(R.color.colorAccent));

                titleView.setAlpha(1f);
                subtitleView.setAlpha(1f);
            }

            // default to paused
            else {
                titleView.setTextColor(activity.getResources().getColor(R.color.tintColorBlack));
                subtitleView.setTextColor(activity.getResources().getColor(R.color.tintColorBlack));

                titleView.setAlpha(0.87f);
                subtitleView.setAlpha(0.54f);
            }
        }

        @Override
        public void onClick(View v) {
            playSongAt(position);
        }
    }

    private void showAddToPlaylistDialog(Song song){
        // add song to playlist
        ArrayList<Playlist> playlists = MediaLibrary.getInstance().getPlaylists(activity, true);

        SleepTimerDialog.showChoosePlaylistDialog(activity, playlists, new PlaylistSelectListener(song, playlists));
    }

    private void showDeleteDialog(Song song, int position){
        // delete song dialog
        SleepTimerDialog.showDeleteSongDialog(activity, song, new DeleteSongListener(position, song));
    }

    class PlaylistSelectListener implements MaterialDialog.ListCallback {

        final Song song;
        final ArrayList<Playlist> playlists;
        PlaylistSelectListener(Song song, ArrayList<Playlist> playlists){
            this.song = song;
            this.playlists = playlists;
        }

        @Override
        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
            MediaUtils.addSongToPlaylist(activity, song.getId(),
                    playlists.get(which).getId());
            // Marks the result so the calling activity can see that a playlist changed.
            putResultExtra("action_add_song_to_playlist");
        }
    }

    class DeleteSongListener implements MaterialDialog.SingleButtonCallback {

        final int position;
        final Song song;

        DeleteSongListener(int position, Song song){
            this.position = position;
            this.song = song;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            // The song leaves the queue list and is also deleted from the library by id.
            songs.remove(position);
            MediaUtils.deleteSong(activity, song.getId());
            // Save the index of current song if deleted one of the before or same
            int currentSongIdx = SettingsStore.getInstance().loadSongIndex(activity);
            int newPosition = currentSongIdx;
            // Deleting the current song or one above it moves the index up by one; with the
            // current song at 4, deleting row 2 or row 4 saves 3, while deleting row 6 keeps 4.
            // When the current index is 0 and row 0 is deleted, -1 is saved.
            if(position == currentSongIdx){
                newPosition = currentSongIdx - 1;
            }
            else if(position < currentSongIdx){
                newPosition = currentSongIdx - 1;
            }

            SettingsStore.getInstance().saveSongIndex(activity, newPosition);

            // Rows from the removed position onward are rebound as well, so their stored positions
            // and highlight follow the shift.
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, getItemCount());

            Bundle extra = new Bundle();
            // The playback side is told which song to delete by its id rather than by its queue
            // position.
            extra.putLong("song_id", song.getId());
            MediaControllerCompat.getMediaController(activity)
                    .sendCommand("command_delete_song", extra, null);

            putResultExtra("action_delete_song");
        }
    }

    private void putResultExtra(String name){
        if(resultIntent == null)
            resultIntent = new Intent();

        // Each call sets RESULT_OK again and adds one more boolean flag to the shared intent.
        activity.setResult(Activity.RESULT_OK, resultIntent.putExtra(name, true));
    }

    private void playSongAt(int position){
        Bundle extras = new Bundle();
        // Only the index is sent; the playback side is expected to resolve it against its own copy
        // of the queue.
        extras.putInt("song_index", position);

        MediaControllerCompat.getMediaController(activity)
                .sendCommand("command_song_selected", extras, null);
    }

    private void removeFromQueue(int position){
        // This only takes the song out of the queue; unlike the delete action it does not touch
        // the library or the activity result.
        songs.remove(position);

        // Save the index of current song if deleted one of the before or same
        int currentSongIdx = SettingsStore.getInstance().loadSongIndex(activity);
        // The index is adjusted in the same way as for a delete, so that it keeps pointing at the
        // current song once the rows above it have moved up.
        int newPosition = currentSongIdx;
        if(position == currentSongIdx){
            newPosition = currentSongIdx - 1;
        }
        else if(position < currentSongIdx){
            newPosition = currentSongIdx - 1;
        }

        SettingsStore.getInstance().saveSongIndex(activity, newPosition);

        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());

        Bundle extra = new Bundle();
        // Unlike the delete command, this one names the removed position rather than the song id.
        extra.putInt("song_index", position);
        MediaControllerCompat.getMediaController(activity)
                .sendCommand("command_remove_from_queue", extra, null);
    }
}
