package com.obdarix.suaraburungkenari;

/**
 * Told of every state change of an AudioCacheMap entry; filename is the entry's URL.
 */
public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.ItemState state);
}
