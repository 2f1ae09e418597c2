/*
 * Lists named entries as rows of name and song count for a fast-scrolling RecyclerView, with the
 * row's menu icon hidden. The section label comes from each name's first character, and a tap
 * passes the bound item to the listener from the constructor. replaceItems refills the shared list
 * without redrawing, while setItems swaps in a copy and redraws.
 */
package com.evrirex.musicplayernew.MusicPlayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrirex.musicplayernew.MusicPlayer.model.AlbumSummary;
import com.evrirex.musicplayernew.MusicPlayer.util.FontUtils;
import com.evrirex.musicplayernew.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class OtherListAdapter extends RecyclerView.Adapter
        implements FastScrollRecyclerView.SectionedAdapter {

    private ArrayList<AlbumSummary> items;
    private Context context;
    private OnOtherClickListener listener;

    public OtherListAdapter(Context context, ArrayList<AlbumSummary> items, OnOtherClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public String getSectionName(int pos) {
        // A name such as "Beatles" gives "B"; an empty name gives an empty label.
        return items.get(pos).getName().length() == 0 ? "" : Character.toString(items.get(pos).getName().charAt(0));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_other_player, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).bind(items.get(position));
    }

    /**
     * Mutates the list passed to the constructor and sends no change notification.
     */
    public void replaceItems(ArrayList<AlbumSummary> artists) {
        items.clear();
        items.addAll(artists);
    }

    /**
     * Copies into a fresh list, leaving the caller's list untouched, and redraws every row.
     */
    public void setItems(ArrayList<AlbumSummary> artists) {
        items = new ArrayList<>();
        items.addAll(artists);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnOtherClickListener {
        void onItemClick(AlbumSummary item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView, subtitleView;
        ImageView menuView;
        AlbumSummary item;

        ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            titleView = (TextView) view.findViewById(R.id.textTitle);
            subtitleView = (TextView) view.findViewById(R.id.textSubtitle);
            menuView = (ImageView) view.findViewById(R.id.imgMenu);
            // The row layout's menu icon is never shown by this adapter.
            menuView.setVisibility(View.GONE);

            titleView.setTypeface(FontUtils.getTypeface(context, "Roboto-Regular"));
            subtitleView.setTypeface(FontUtils.getTypeface(context, "Roboto-Regular"));
        }

        void bind(AlbumSummary item) {
            this.item = item;

            titleView.setText(item.getName());
            // The subtitle is the plural song-count string chosen for the item's count and
            // formatted with it.
            int n = item.getCount();
            subtitleView.setText(context.getResources()
                    .getQuantityString(R.plurals.numberOfSongs, n, n));
        }

        @Override
        public void onClick(View v) {
            // Reports the last bound item; the tap is ignored when there is no listener.
            if(listener != null)
                listener.onItemClick(item);
        }
    }
}
