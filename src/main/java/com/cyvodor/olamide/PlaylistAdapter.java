/*
 * Binds a Playlist to RecyclerView rows inflated from audio_track_row. Each bind reads the item at
 * the row's position, the playlist's current index and its player state, so rows change only when
 * they are rebound, for example after setPlaylist. Taps and long presses are caught by the view
 * holder and passed on, with the row's adapter position, to the two listeners given at
 * construction. A null playlist is allowed and shows as an empty list.
 */
package com.cyvodor.olamide;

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
 * Shows the tracks of a playlist, one row each with title and description. The current track has a
 * bold title and a marker showing pause while the player is paused and play otherwise. A tap
 * reports the track to OnTrackClickListener; a long press opens the activity's context menu,
 * filled by OnTrackContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    /**
     * The position passed is an index into the playlist, taken from the tapped row's holder.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Package-private and not final because setPlaylist replaces it, and the test checks that it
     * is the very playlist object the service holds.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since a new playlist can differ in length and in current track from the
        // old one; no per-row diff is worked out.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A null item leaves title and description null, and a null playlist counts as no current
        // row.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = item != null ? item.title : null;
        if ((title == null || title.length() == 0) && item != null) {
            title = item.uri;
        }
        holder.title.setText(title);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // The description view is collapsed when the text is null or empty, so the row shows the
        // title alone.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The icon depends only on the shared player state, so every row gets the same icon and
        // only the current row shows it; INVISIBLE keeps the marker's space in the other rows.
        holder.marker.setImageResource(playlist != null && playlist.playerState == AudioService.PlayerState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Marks the current row as selected for any selected-state drawable in its background.
        holder.itemView.setSelected(current);
    }

    /**
     * An inner class, so its callbacks can reach the adapter's two listeners.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView marker;

        /**
         * Looks up the three child views once per holder and registers itself for both taps and
         * context-menu creation on the whole row.
         */
        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            marker = (ImageView) view.findViewById(R.id.row_marker);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION (-1) while the row is being removed; the listener ignores it.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read when the menu is built, so the listener fills the menu for the
            // row that was long-pressed.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
