package com.cyvodor.olamide;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags through its AssetFileDescriptor, which is closed afterwards. The
 * result is an AudioItem holding only title, artist, album and year, or null when the file could
 * not be read.
 */
public class AssetMetadataTask extends AsyncTaskBase<AssetFileDescriptor, Void, AudioItem> {
    private final MetadataLocalCallbacks callbacks;

    public AssetMetadataTask(MetadataLocalCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return MetadataLocalCallbacks.readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            MetadataLocalCallbacks.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // The descriptor is read-only; nothing is lost.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem metadata) {
        callbacks.onMetadata(metadata);
    }
}
