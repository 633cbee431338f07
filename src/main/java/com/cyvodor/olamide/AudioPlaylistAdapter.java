/*
 * Adds nothing to PlaylistAdapter; it passes the listeners and playlist straight to the parent
 * constructor.
 */
package com.cyvodor.olamide;

import android.content.Context;

/**
 * The playlist adapter of the audio screen.
 */
public class AudioPlaylistAdapter extends PlaylistAdapter {
    public AudioPlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        super(context, clickListener, contextMenuListener, playlist);
    }
}
