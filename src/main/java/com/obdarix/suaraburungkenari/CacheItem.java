package com.obdarix.suaraburungkenari;

/**
 * One entry of an AudioCacheMap: a track URL and the local file it is downloaded to.
 */
public class CacheItem {
    public enum ItemState { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public final String url;
    public String path = "";
    public boolean cached;
    public ItemState state = ItemState.READY;
    public int progress;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * What the cache answers for a URL it does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
