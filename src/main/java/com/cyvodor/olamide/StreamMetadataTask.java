package com.cyvodor.olamide;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a remote track (http or https URL) or of a file (path or file: URI). The
 * result is an AudioItem holding only title, artist, album and year, or null when the source
 * could not be read.
 */
public class StreamMetadataTask extends AsyncTaskBase<String, Void, AudioItem> {
    private final MetadataLocalCallbacks callbacks;

    public StreamMetadataTask(MetadataLocalCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The String-only form takes local paths; URLs need the form with headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            return MetadataLocalCallbacks.readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            MetadataLocalCallbacks.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem metadata) {
        callbacks.onMetadata(metadata);
    }
}
