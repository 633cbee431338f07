package com.cyvodor.olamide;

/**
 * Told of every change to a record of an {@link AudioCacheMap}, with the record's state.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
