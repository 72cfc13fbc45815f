/*
 * Turns a Playlist into RecyclerView rows. onCreateViewHolder inflates a row and hooks up its tap
 * and context-menu listeners once. onBindViewHolder fills the row and records the bound position
 * in the holder, and those listeners read that position when the event fires. The playlist may be
 * null: then the list has no rows and getItem returns null, and setPlaylist swaps the playlist and
 * redraws every row.
 */
package com.mivorio.dev540217.app696617;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track's
 * title is bold. A tap and a row's context menu go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * Set on every bind, so a recycled row reports the track it shows now, not the one it was
         * created for.
         */
        int position;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds all rows, which also works out each row's bold title again
        // for the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is zero, so onBindViewHolder, which reads playlist without a
        // null check, is never reached.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row layout params from the
        // RecyclerView, which attaches the row itself.
        final TrackHolder holder = new TrackHolder(
                LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.position = position;
        holder.title.setText(item.title);
        // Both typefaces are set explicitly, so a recycled row that was bold for the current track
        // turns normal again.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }
}
