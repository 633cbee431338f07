package com.cyvodor.olamide;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens the info dialog for a local or remote file with the tags its task read. Like
 * Audio375795.showTrackInfo, it clears the pending task and item first and replaces progress
 * dialog 3 with info dialog 2. An unread file opens with what the item itself holds.
 */
public class MetadataLocalCallbacks {
    private final Audio375795 audio;
    private final AudioItem item;

    public MetadataLocalCallbacks(Audio375795 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Runs on the task's thread. Absent tags are null.
     */
    static AudioItem readMetadata(MediaMetadataRetriever retriever) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        builder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return builder.build();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more can be done with a retriever that fails to release.
        }
    }

    /**
     * The title falls back to the item's own; artist, album and year are the tags, so empty
     * sections stay hidden. The description always comes from the item.
     */
    void onMetadata(AudioItem metadata) {
        Audio375795.clearTrackInfoTask(audio);
        Audio375795.clearTrackInfoItem(audio);
        if (metadata == null) {
            new TrackInfoFailureAction(audio, item).run();
            return;
        }
        audio.removeDialog(3);
        Audio375795.setTrackInfo(audio, item, ShoutcastInfo.empty());
        if (metadata.title != null && metadata.title.length() > 0) {
            audio.trackInfoTitle = metadata.title;
        }
        audio.trackInfoArtist = metadata.artist != null ? metadata.artist : "";
        audio.trackInfoAlbum = metadata.album != null ? metadata.album : "";
        audio.trackInfoYear = metadata.year != null ? metadata.year : "";
        Audio375795.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
