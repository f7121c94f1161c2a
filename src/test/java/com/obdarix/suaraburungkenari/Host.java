package com.obdarix.suaraburungkenari;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the Android host's part under Robolectric, where startService and bindService only record
 * what was asked: it runs each started service with the recorded intent and hands bound clients
 * the one AudioCacheService. Like a new install in a new process, the app starts with no cache,
 * no registered cache maps and no local broadcast receivers.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();

    Host() {
        File[] cached = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs every service started so far, and each one those start, until none is left. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class && intent.getAction() == null) {
                continue; // Robolectric records a bindService intent as started too
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                Service service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService((Class<Service>) type, intent).create().get();
                    running.put(type, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    <T> T service(Class<T> type) {
        return type.cast(running.get(type));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on other threads (FileDeleteTask) and what it posts back. */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }
}
