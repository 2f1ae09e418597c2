/*
 * Lists folders as rows of name, path and song count for a fast-scrolling RecyclerView, taking
 * each section label from the folder's name. A tap passes the bound folder to the listener from
 * the constructor. replaceItems refills the shared list without redrawing, while setItems swaps in
 * a copy and redraws.
 */
package com.evrirex.musicplayernew.MusicPlayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrirex.musicplayernew.MusicPlayer.model.TrackTags;
import com.evrirex.musicplayernew.MusicPlayer.util.FontUtils;
import com.evrirex.musicplayernew.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter
        implements FastScrollRecyclerView.SectionedAdapter {

    private ArrayList<TrackTags> items;
    private Context context;
    private OnFolderClickListener listener;

    public FolderAdapter(Context context, ArrayList<TrackTags> items, OnFolderClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public String getSectionName(int pos) {
        // The label is the title's first character, or empty for an empty title.
        return items.get(pos).getTitle().length() == 0 ? "" : Character.toString(items.get(pos).getTitle().charAt(0));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_folder_player, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).bind(items.get(position));
    }

    /**
     * Clears and refills the constructor's list in place, which the caller may still hold, and
     * sends no change notification.
     */
    public void replaceItems(ArrayList<TrackTags> folders) {
        items.clear();
        items.addAll(folders);
    }

    /**
     * Copies into a new list, leaving the caller's list untouched, and redraws all rows.
     */
    public void setItems(ArrayList<TrackTags> folders) {
        items = new ArrayList<>();
        items.addAll(folders);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnFolderClickListener {
        void onItemClick(TrackTags item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView, subtitleView, countView;
        TrackTags item;

        ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            titleView = (TextView) view.findViewById(R.id.textTitle);
            subtitleView = (TextView) view.findViewById(R.id.textSubtitle);
            countView = (TextView) view.findViewById(R.id.textOther);

            titleView.setTypeface(FontUtils.getTypeface(context, "Roboto-Regular"));
            subtitleView.setTypeface(FontUtils.getTypeface(context, "Roboto-Regular"));
            countView.setTypeface(FontUtils.getTypeface(context, "Roboto-Regular"));
        }

        void bind(TrackTags item) {
            this.item = item;

            int n = item.getSongCount();
            // getQuantityString picks the plural form for n and formats n into it, so 1 and 12 can
            // get different wording.
            String songCountText = context.getResources().getQuantityString(R.plurals.numberOfSongs, n, n);

            titleView.setText(item.getTitle());
            subtitleView.setText(item.getPath());
            countView.setText(songCountText);
        }

        @Override
        public void onClick(View v) {
            // Reports the item bound last; with no listener the tap is ignored.
            if(listener != null)
                listener.onItemClick(item);
        }
    }
}
