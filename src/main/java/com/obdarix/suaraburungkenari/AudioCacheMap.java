/*
 * Keeps one CacheItem per URL in an access-ordered LinkedHashMap behind per-field getters and
 * setters. Setters create the entry on demand; getters fall back to null, false, "" or an empty
 * item for an unknown URL. load and save turn the whole map into a JSON object holding an items
 * array in recency order, and mergeFrom folds another map in. Evictions are reported to
 * deleteListener and state changes to statusListener, both while the map's lock is held.
 */
package com.obdarix.suaraburungkenari;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by URL, least recently used first. Past the capacity the least recently used
 * entry is dropped and its file deleted. The service changes the map on the main thread while the
 * saver and updater read and write it on their own, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** Stands for no cache: with capacity 0 it keeps nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Null in maps built by load(), so their evictions delete files without telling anyone.
     */
    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final int capacity;
    /**
     * The third argument true orders entries by access, so every get() moves the URL to the end
     * and the first entry is the least recently used. LinkedHashMap calls removeEldestEntry after
     * each put.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: capacity 2, put a, put b, get a, put c gives order b, a, c; the size is 3 >
            // 2, so b's file is deleted and b is removed.
            if (size() <= capacity) {
                return false;
            }
            evict(eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Only an entry marked cached with a non-empty path has a file to delete. A file that is
     * already gone counts as success.
     */
    private void evict(CacheItem item) {
        if (item.cached && item.path.length() > 0) {
            File file = new File(item.path);
            boolean success = !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(item.url, item.path, success);
            }
        }
    }

    /**
     * Get-or-create. A new entry is put at the most recent end and may push out the eldest, so any
     * setter on an unknown URL can evict another entry.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    /**
     * containsKey does not count as an access, so a check leaves the recency order unchanged.
     */
    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized void setState(String url, CacheItem.ItemState state) {
        item(url).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    /**
     * items.get counts as an access: reading a state marks the URL as recently used.
     */
    public synchronized CacheItem.ItemState getState(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : null;
    }

    public synchronized void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    /**
     * An unknown URL gives "", and then getFileName gives "" too.
     */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    public synchronized String getFileName(String url) {
        return new File(getPath(url)).getName();
    }

    /**
     * Returns the live entry, not a copy, so a caller's later changes to it bypass the lock.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * Both calls take the same lock again inside this one, so no other thread sees the new
     * progress without the new state.
     */
    public synchronized void setProgressAndState(String url, int progress, CacheItem.ItemState state) {
        setProgress(url, progress);
        setState(url, state);
    }

    /**
     * On Android java.io.tmpdir is the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * The URL's last path segment, after a hash of the whole URL so that equal names from
     * different places do not meet.
     */
    public String buildPath(String url) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore; a URL ending in "/bird call (1).mp3" gives "bird_call__1_.mp3". A URL ending
        // in '/' gives an empty name.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints a negative hash as its unsigned 32-bit form, so the prefix is never
        // signed.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * Adds the other map's entries for URLs this map does not hold.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's lock is held only while its snapshot is taken and this map's lock only
        // per entry, so the two locks are never held together.
        for (CacheItem theirs : other.snapshot()) {
            synchronized (this) {
                // A URL already here keeps this map's values. Each added entry becomes the most
                // recent and can evict this map's oldest entries, deleting their files.
                if (!items.containsKey(theirs.url)) {
                    CacheItem item = item(theirs.url);
                    item.path = theirs.path;
                    item.cached = theirs.cached;
                    item.state = theirs.state;
                    item.progress = theirs.progress;
                }
            }
        }
    }

    /**
     * The list is new but holds the same CacheItem objects, so callers can iterate it without the
     * lock while the map changes.
     */
    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<CacheItem>(items.values());
    }

    /**
     * Reads a map saved by save(); a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int count; (count = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Entries are added in saved order, least recent first, so the recency order is restored.
        // A file with more entries than the default size evicts its oldest entries during the
        // load.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray saved = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < saved.length(); i++) {
                JSONObject entry = saved.getJSONObject(i);
                CacheItem item = map.item(entry.getString("url"));
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                item.state = CacheItem.ItemState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON and an unknown state name both reach the caller as IOException, which
            // AudioCacheLoader reports as ERROR.
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the entries, least recently used first, to the app's files folder.
     */
    public void save(Context context, String filename) throws IOException {
        JSONArray saved = new JSONArray();
        try {
            // The snapshot fixes which entries are written; changes made after it are left out.
            for (CacheItem item : snapshot()) {
                saved.put(new JSONObject().put("url", item.url).put("path", item.path).put("cached", item.cached)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
            // MODE_PRIVATE replaces any earlier file with the same name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(new JSONObject().put("items", saved).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
