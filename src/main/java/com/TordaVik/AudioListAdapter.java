/*
 * Shows a Playlist in a RecyclerView: getItemCount and onBindViewHolder read the playlist
 * currently held, setPlaylist swaps it and redraws every row, and each row's click and
 * context-menu listeners report the row's position to the screen's callbacks.
 */
package com.TordaVik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, one per item in playlist order, from the screen's row layout: the item's
 * title in R.id.row_title, in bold and activated for the current item. A row's position is its playlist index.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once when the holder is created, so binding does not search the view tree each
         * time.
         */
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutResId;
    private Playlist playlist;

    /**
     * The playlist may be null; the adapter then shows no rows.
     */
    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new playlist can differ in every row and in its current
        // item.
        notifyDataSetChanged();
    }

    /** The playlist's item at index, or null when there is none. */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        // The listeners are set once for each holder and read its position when the event happens,
        // because a recycled holder shows different rows over its life.
        holder.itemView.setOnClickListener(v -> {
            int index = holder.getAdapterPosition();
            // The position is NO_POSITION while the row is being removed or the data has changed
            // without a new layout; such clicks are dropped.
            if (index != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(index);
            }
        });
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            int index = holder.getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                menuCreator.onCreateContextMenu(menu, index);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A null item shows an empty title.
        holder.title.setText(item != null ? item.title : null);
        // The typeface and the activated state are set on every bind, so a recycled row that was
        // current before goes back to normal.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
