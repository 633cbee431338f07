package com.cyvodor.olamide;

/**
 * One record of an {@link AudioCacheMap}: the state of a URI, the name of its file in the cache
 * directory, the saved playback progress and whether the file is downloaded.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String filename = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.state = state;
        item.filename = filename;
        item.progress = progress;
        return item;
    }
}
