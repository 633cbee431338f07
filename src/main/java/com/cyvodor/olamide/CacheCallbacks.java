/*
 * Declares two groups of operations: per-key item access (lookup, status, progress, pinning,
 * presence) and per-URI file work (download, delete, cached check, local path); their ordering and
 * threading rules belong to the implementation.
 */
package com.cyvodor.olamide;

import android.app.PendingIntent;

/**
 * The cache API that {@link AudioCacheService} offers to the clients bound to it.
 */
public interface CacheCallbacks {
    CacheItem getItem(String key);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemProgress(String key, int progress);

    void setItemPinned(String key, boolean pinned);

    boolean hasItem(String key);

    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay,
                     PendingIntent autoplayIntent);

    boolean deleteCache(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String fromUri);
}
