/*
 * Rows are created once in onCreateViewHolder with click and context-menu listeners that look up
 * the row's position only when an event happens. onBindViewHolder fills each row from the playlist
 * at that position. setPlaylist swaps the data and redraws every row. While no playlist is set,
 * the list shows no rows.
 */
package com.raltelio.christmassongsoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist. The current track is marked, with an icon for the playlist's
 * playback state. A tap selects the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener selectedListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener selectedListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so the bold title and state icon move to the
     * new playlist's current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set or the position is outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Returning zero while no playlist is set keeps RecyclerView from binding any row, since
        // onBindViewHolder reads the playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder rather than on each bind. getAdapterPosition is
        // read at event time, so a recycled row reports its present position. While a data change
        // is pending that value is -1 (RecyclerView.NO_POSITION), and it is passed on as is.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedListener != null) {
                    selectedListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A current index of -1 matches no row, so with no current track no row is marked.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The description is GONE, not just empty, when the playlist hides descriptions or the
        // item has none, so the row shrinks to its title.
        boolean showDescription = !playlist.hideDescriptions && item.description != null
                && item.description.length() > 0;
        holder.description.setText(showDescription ? item.description : "");
        holder.description.setVisibility(showDescription ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
        // Only the current row shows an icon, and only while Playing or Paused. INVISIBLE instead
        // of GONE keeps the icon's space, so titles line up across rows.
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
            holder.state.setImageResource(R.drawable.ic_play_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Views are found once per holder. The row layout must contain row_title, row_description and
     * row_state.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }
}
