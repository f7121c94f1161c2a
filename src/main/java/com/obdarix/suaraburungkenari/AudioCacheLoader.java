/*
 * Loads the map saved under the FILENAME extra on the IntentService worker thread, one intent at a
 * time, and registers it with AudioCacheService. It then sends a local broadcast whose action ends
 * in LOADED, FILE_NOT_FOUND or ERROR, echoing the file name and the MERGE_AND_DELETE flag from the
 * request.
 */
package com.obdarix.suaraburungkenari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder and registers the map with
 * AudioCacheService.registerCache before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.obdarix.suaraburungkenari.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.obdarix.suaraburungkenari.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // registerCache is reached only when load returns, so a missing or unreadable file
            // registers nothing.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The suffix is the only thing that tells receivers the outcome; the extras are the same
        // in all three cases.
        Intent loaded = new Intent("com.obdarix.suaraburungkenari.AudioCacheLoader.broadcast." + result);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(EXTRA_FILENAME, filename);
        // A request without the flag is echoed as false.
        loaded.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(loaded);
    }
}
