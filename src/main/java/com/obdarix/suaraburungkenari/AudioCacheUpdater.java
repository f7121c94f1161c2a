package com.obdarix.suaraburungkenari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the current one: KEY is marked
 * downloaded at PATH in that file's map, which is then saved. SAVED or ERROR carries the
 * request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.obdarix.suaraburungkenari.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent saved = new Intent("com.obdarix.suaraburungkenari.AudioCacheUpdater.broadcast." + result);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
    }
}
