/*
 * Shows a list of genres, each row with the genre name and a pluralised song count, and reports
 * row taps to an optional listener. RecyclerView calls onCreateViewHolder and onBindViewHolder,
 * which forward to createHolder and bindHolder. Binding fills an ItemHolder and keeps the genre,
 * so a later tap can hand that genre back. getSectionName reads the same list to supply the
 * fast-scroll bubble letter.
 */
package com.evrirex.musicplayernew.MusicPlayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrirex.musicplayernew.MusicPlayer.model.Genre;
import com.evrirex.musicplayernew.MusicPlayer.util.FontUtils;
import com.evrirex.musicplayernew.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class OtherPlayerAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * This is the list passed to the constructor, not a copy, until resetItems swaps in a new one.
     * updateItems clears and refills it in place, so the caller's list changes as well.
     */
    private ArrayList<Genre> items;
    private Context context;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Genre m);
    }

    public OtherPlayerAdapter(Context context, ArrayList<Genre> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public OtherPlayerAdapter.ItemHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_other_player, parent, false);
        return new OtherPlayerAdapter.ItemHolder(view);
    }

    public void bindHolder(OtherPlayerAdapter.ItemHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public void updateItems(ArrayList<Genre> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * Copies the given genres into a fresh list, leaving the caller's list untouched, then redraws
     * every row.
     */
    public void resetItems(ArrayList<Genre> items) {
        this.items = new ArrayList<>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }


    @Override
    public String getSectionName(int position) {
        // The bubble text is the first character of the name, so "Jazz" gives "J". An empty name
        // gives an empty string instead of failing on charAt(0).
        return items.get(position).getName().length() == 0 ? "" : Character.toString(items.get(position).getName().charAt(0));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OtherPlayerAdapter.ItemHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Genre item;
        TextView titleView;
        TextView subtitleView;
        ImageView menuView;

        ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.textSubtitle);
            menuView = (ImageView) itemView.findViewById(R.id.imgMenu);
            // Genre rows use the same row layout as playlists but have no menu, so the icon is
            // hidden.
            menuView.setVisibility(View.GONE);

            titleView.setTypeface(FontUtils.getTypeface(context, "Roboto-Regular"));
            subtitleView.setTypeface(FontUtils.getTypeface(context, "Roboto-Regular"));
        }

        void bind(Genre item) {
            this.item = item;
            int songCount = item.getCount();
            // songCount is both the plural selector and the format argument, so a count of 1 picks
            // the singular form and 12 picks the plural form with 12 filled in.
            String songQuantity = context.getResources().getQuantityString(R.plurals.numberOfSongs, songCount, songCount);
            titleView.setText(item.getName());
            subtitleView.setText(songQuantity);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored when no listener was given. item is the genre most recently bound
            // to this row.
            if (listener != null) {
                listener.onItemClick(item);
            }
        }
    }
}
