/*
 * Shows albums as a grid of cards with title, artist and art, and gives the fast scroller a
 * section label for each position. Cards are bound from the item list, and a tap hands the bound
 * item to the listener given to the constructor. replaceItems changes that list in place, while
 * setItems swaps in a copy and redraws.
 */
package com.evrirex.musicplayernew.MusicPlayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evrirex.musicplayernew.MusicPlayer.model.SongSummary;
import com.evrirex.musicplayernew.MusicPlayer.util.FontUtils;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class AlbumGridAdapter extends RecyclerView.Adapter
        implements FastScrollRecyclerView.SectionedAdapter {

    private ArrayList<SongSummary> items;
    private Context context;
    private OnAlbumClickListener listener;

    public AlbumGridAdapter(Context context, ArrayList<SongSummary> items, OnAlbumClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * The section label is the title's first character, so "Abbey Road" gives "A"; an empty title
     * gives an empty label.
     */
    @Override
    public String getSectionName(int pos) {
        return items.get(pos).getTitle().length() == 0 ? "" : Character.toString(items.get(pos).getTitle().charAt(0));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_player, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).bind(items.get(position));
    }

    /**
     * Clears and refills the list passed to the constructor, which the caller may still hold. It
     * sends no change notification, so this call alone does not redraw the grid.
     */
    public void replaceItems(ArrayList<SongSummary> albums) {
        items.clear();
        items.addAll(albums);
    }

    /**
     * Copies into a new list, leaving the caller's list untouched, and redraws the whole grid.
     */
    public void setItems(ArrayList<SongSummary> albums) {
        items = new ArrayList<>();
        items.addAll(albums);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnAlbumClickListener {
        void onItemClick(SongSummary item);
    }

    /**
     * Inner class, so it can reach the adapter's context and listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView, subtitleView;
        ImageView artView;
        SongSummary item;

        ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            titleView = (TextView) view.findViewById(R.id.textTitle);
            subtitleView = (TextView) view.findViewById(R.id.textSubtitle);
            artView = (ImageView) view.findViewById(R.id.imgArt);

            titleView.setTypeface(FontUtils.getTypeface(context, "Roboto-Regular"));
            subtitleView.setTypeface(FontUtils.getTypeface(context, "Roboto-Regular"));
        }

        /**
         * Keeps the item for clicks, then loads art from the URI built from the item's id,
         * centre-cropped, with the default image shown until the art arrives.
         */
        void bind(SongSummary item) {
            this.item = item;

            titleView.setText(item.getTitle());
            subtitleView.setText(item.getArtist());

            Glide.with(context)
                    .load(MediaUtils.getAlbumArtUri(item.getId()))
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.default_artoo)
                    .into(artView);
        }

        @Override
        public void onClick(View v) {
            // Reports the item bound last; with no listener the tap is ignored.
            if(listener != null)
                listener.onItemClick(item);
        }
    }
}
