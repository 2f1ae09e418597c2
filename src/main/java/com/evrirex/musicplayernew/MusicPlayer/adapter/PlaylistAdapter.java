/*
 * Shows the playlists as rows with a name, a song count and, for playlists whose id is not -1, a
 * popup menu to rename or delete them. Binding stores each row's position in a MenuClickListener.
 * Choosing a menu entry opens a dialog whose RenameCallback or DeleteCallback carries that same
 * playlist and position. When invoked, the callback writes the change through MediaUtils, updates
 * the in-memory list and notifies the RecyclerView so the affected rows redraw. Row taps go to the
 * optional OnPlaylistClickListener.
 */
package com.evrirex.musicplayernew.MusicPlayer.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrirex.musicplayernew.MusicPlayer.helpers.SleepTimerDialog;
import com.evrirex.musicplayernew.MusicPlayer.model.Playlist;
import com.evrirex.musicplayernew.MusicPlayer.util.FontUtils;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * This is the list passed to the constructor itself until resetItems replaces it with a copy.
     * updateItems refills it in place, and DeleteCallback removes from it by position.
     */
    private ArrayList<Playlist> items;
    private Context context;
    private OnPlaylistClickListener listener;

    public interface OnPlaylistClickListener {
        void onPlaylistClick(Playlist m);
    }

    public PlaylistAdapter(Context context, ArrayList<Playlist> items, OnPlaylistClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * The playlist and its row position are handed to the callback, which applies the rename only
     * when the dialog invokes it.
     */
    private void showRenameDialog(Playlist playlist, int position) {
        SleepTimerDialog.showRenamePlaylistDialog(context, playlist, new RenameCallback(playlist, position));
    }

    private void showDeleteDialog(Playlist playlist, int position) {
        SleepTimerDialog.showDeletePlaylistDialog(context, playlist, new DeleteCallback(playlist, position));
    }

    public PlaylistAdapter.PlaylistHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_other_player, parent, false);
        return new PlaylistAdapter.PlaylistHolder(view);
    }

    public void bindHolder(PlaylistHolder holder, int position) {
        holder.bind(items.get(position));

        // Playlists with id -1 get no menu
        if (items.get(position).getId() == -1) {
            holder.menuView.setVisibility(View.GONE);
        } else {
            // Visibility is set back explicitly because a recycled holder may last have shown a
            // playlist with id -1 and still have its icon hidden. The click listener is replaced
            // on every bind, so it always carries the row's current position.
            holder.menuView.setVisibility(View.VISIBLE);
            attachMenuListener(holder, position);
        }
    }

    private void attachMenuListener(PlaylistHolder holder, int position) {
        holder.menuView.setOnClickListener(new MenuClickListener(holder, position));
    }

    public void updateItems(ArrayList<Playlist> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void resetItems(ArrayList<Playlist> items) {
        this.items = new ArrayList<>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }


    @Override
    public String getSectionName(int position) {
        return items.get(position).getName().length() == 0 ? "" : Character.toString(items.get(position).getName().charAt(0));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PlaylistAdapter.PlaylistHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Playlist item;
        TextView titleView;
        TextView subtitleView;
        ImageView menuView;

        PlaylistHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.textSubtitle);
            menuView = (ImageView) itemView.findViewById(R.id.imgMenu);

            titleView.setTypeface(FontUtils.getTypeface(context, "Roboto-Regular"));
            subtitleView.setTypeface(FontUtils.getTypeface(context, "Roboto-Regular"));

        }

        void bind(Playlist item) {
            this.item = item;
            int songCount = item.getSongCount();
            // The count serves as both plural selector and format argument, so 1 gives the
            // singular form and 7 gives the plural form with 7 filled in.
            String songQuantity = context.getResources().getQuantityString(R.plurals.numberOfSongs, songCount, songCount);
            subtitleView.setText(songQuantity);
            titleView.setText(item.getName());
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored when no listener was given. item is the playlist most recently
            // bound to this row.
            if (listener != null) {
                listener.onPlaylistClick(item);
            }
        }
    }

    /**
     * Receives the name typed into the rename dialog for one playlist, along with the position
     * that playlist had when its row was bound.
     */
    class RenameCallback implements MaterialDialog.InputCallback {
        final int position;
        final Playlist item;

        RenameCallback(Playlist playlist, int position) {
            this.item = playlist;
            this.position = position;
        }

        @Override
        public void onInput(MaterialDialog dialog, CharSequence input) {
            // The stored playlist is renamed first through MediaUtils. The in-memory name is then
            // changed and only that one row is rebound.
            MediaUtils.renamePlaylist(context, input.toString(), item.getId());
            item.setName(input.toString());
            notifyItemChanged(position);
        }
    }

    class DeleteCallback implements MaterialDialog.SingleButtonCallback {
        final int position;
        final Playlist item;

        DeleteCallback(Playlist playlist, int position) {
            this.item = playlist;
            this.position = position;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            MediaUtils.deletePlaylist(context, item.getId());
            // Removes by the position captured when the row was bound. Every row below then shifts
            // up one place.
            items.remove(position);
            notifyItemRemoved(position);
            // Rebinding from position onward gives the shifted rows fresh MenuClickListeners with
            // their new positions. For example, deleting row 1 of 4 moves the playlists at 2 and 3
            // to 1 and 2; without the rebind, their menus would still act on positions 2 and 3.
            notifyItemRangeChanged(position, getItemCount());

        }
    }
    /**
     * Opens the rename/delete popup for one row. It looks the playlist up by its bound position
     * when an entry is chosen, not when the popup opens.
     */
    class MenuClickListener implements View.OnClickListener {

        final PlaylistAdapter.PlaylistHolder holder;
        final int position;

        MenuClickListener(PlaylistAdapter.PlaylistHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Highlight the menu icon while the popup is open
            holder.menuView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
            holder.menuView.setAlpha(1.0f);

            PopupMenu popup = new PopupMenu(context, v);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_delete_playlist:
                            showDeleteDialog(items.get(position), position);
                            break;

                        case R.id.menu_rename_playlist:
                            showRenameDialog(items.get(position), position);
                            break;
                    }
                    // Returning false reports the click as not consumed. The chosen dialog has
                    // already been shown by this point.
                    return false;
                }
            });
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    // On dismissal, whether by choosing an entry or tapping outside, the icon goes
                    // from the accent colour back to the black tint at 0.38 opacity.
                    holder.menuView.setColorFilter(ContextCompat.getColor(context, R.color.tintColorBlack));
                    holder.menuView.setAlpha(0.38f);
                }
            });
            // The menu resource supplies the entries whose ids the switch above handles.
            popup.inflate(R.menu.playlist_menu_player);
            popup.show();
        }
    }
}
