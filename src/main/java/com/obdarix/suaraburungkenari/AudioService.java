package com.obdarix.suaraburungkenari;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track at a time. A PLAY intent names the track's URL and the cache file it belongs
 * to; the track plays from the file that cache holds for it, which the cache marks downloaded
 * before it sends the autoplay intent.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.obdarix.suaraburungkenari.AudioService.action.PLAY";
    private static final String EXTRA_FROM_URI = "com.obdarix.suaraburungkenari.extra.FROM_URI";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obdarix.suaraburungkenari.extra.AUDIO_CACHE_FILENAME";

    /** The playlist the PlaylistManagers last loaded or expanded. */
    static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, String url, String cacheFileName) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            AudioCacheMap cache = AudioCacheService.getCache(intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            if (cache != null && cache.isCached(url)) {
                play(cache.getPath(url));
            }
        }
        return START_NOT_STICKY;
    }

    private void play(String path) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
