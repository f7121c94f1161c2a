/*
 * Runs the app's audio download cache as a started and bound Android service: it holds the current
 * AudioCacheMap, starts FileDownloader for each URL, and hands saving and loading of cache files
 * to the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Those services answer
 * with local broadcasts, which four inner receivers turn into state changes and re-broadcast as
 * AudioCache.broadcast.* intents for the rest of the app. The shared state is currentCache and
 * currentFileName, the in-flight names savingFileName and loadingFileName, the pendingUrls set,
 * and foregroundCount. download raises foregroundCount and shows the foreground notification. Each
 * finished, cancelled or failed pending download lowers the count, and at zero the service saves
 * if lastChangeTime is newer than lastSaveTime and leaves the foreground. onCreate must run first,
 * because it creates broadcastManager and registers the receivers that every later step relies on.
 */
package com.obdarix.suaraburungkenari;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached in two ways: clients bind and receive a LocalBinder wrapping this instance from onBind,
 * and onStartCommand maps action intents onto the same public methods.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Handles FileDownloader progress and outcome broadcasts. It acts on an item only when the
     * broadcast names the current cache file or the current map already holds the URI. A finished
     * download that belongs to another cache file is also forwarded to AudioCacheUpdater so it is
     * recorded in that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the file that is current now; a download
            // started before switchCacheFile carries the old name and gives false, and a missing
            // extra also gives false.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
            if ("com.obdarix.suaraburungkenari.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The contains check lets a broadcast tagged with another or no cache file
                    // name still update an entry that the current map knows about.
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.ItemState.DOWNLOADING);
                        // Marks the URI pending so the later DOWNLOADED, CANCELLED or ERROR
                        // broadcast treats it as a foreground download; this path does not raise
                        // foregroundCount.
                        addPendingUrl(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.obdarix.suaraburungkenari.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.obdarix.suaraburungkenari.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.obdarix.suaraburungkenari.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.obdarix.suaraburungkenari.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.ItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.obdarix.suaraburungkenari.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay PendingIntent is fired as soon as the file is in place;
                            // if it was cancelled meanwhile, CanceledException is swallowed and
                            // only the autoplay is skipped.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obdarix.suaraburungkenari.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Must be read before the URI is removed from pendingUrls below, since
                        // isPending returns false afterwards and the foreground count would never
                        // be lowered.
                        boolean isForeground = isCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                // Dropping the empty set back to null is the resting state;
                                // isPending and addPendingUrl both accept a null set.
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Worked example: two downloads started give foregroundCount 2; the first
                        // DOWNLOADED lowers it to 1 and the notification stays; the second lowers
                        // it to 0, which saves changed state once and removes the notification.
                        // Clamping at zero stops extra outcome broadcasts from driving the count
                        // negative.
                        if (isForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the file name differs from the current one, even if the block
                    // above also ran because the current map holds the URI, so both the current
                    // map and the named cache file get the result.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.obdarix.suaraburungkenari.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Passes along every extra of the downloader broadcast, including
                                // the autoplay ones, before the explicit keys below overwrite
                                // FILENAME, KEY and PATH.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.obdarix.suaraburungkenari.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.obdarix.suaraburungkenari.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.obdarix.suaraburungkenari.extra.PATH", toPath);
                            // startForegroundService is used so the updater may start while the
                            // app is in the background; on Android O and later the started service
                            // must then call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.obdarix.suaraburungkenari.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.obdarix.suaraburungkenari.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.obdarix.suaraburungkenari.extra.TOTAL_BYTES", 0L);
                        String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.TO_PATH");
                        // Strips the directory so the notification shows only the file name. For
                        // example, "/data/cache/song.mp3" becomes "song.mp3". A backslash is tried
                        // only when no '/' exists, and a null path shows as empty text.
                        if (filename == null) {
                            filename = "";
                        } else {
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filename.substring(pos + 1);
                            }
                        }
                        // The builder is shared and mutable, so this text and progress stay in it
                        // for later build calls until they are overwritten; the int casts cannot
                        // hold byte counts above Integer.MAX_VALUE.
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id that startForeground was given, so the foreground
                        // notification is updated in place rather than a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
                return;
            }
            if ("com.obdarix.suaraburungkenari.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        // The CANCELLED state is stored for any known entry, but the pending set
                        // and foreground count change only for current or pending URLs.
                        currentCache.setState(fromUri, CacheItem.ItemState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.obdarix.suaraburungkenari.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.ItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is sent in the FILE extra of the ERROR
                        // broadcast; without one, broadcastError sends FILE as an empty string.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.obdarix.suaraburungkenari.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.obdarix.suaraburungkenari.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes, and only for the file named in savingFileName, so a
     * broadcast for another save is ignored. On any matching outcome savingFileName is cleared,
     * and a name waiting in pendingFileName is then loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obdarix.suaraburungkenari.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save time is stamped on confirmation, not on request; hasUnsavedChanges
                    // stays false until a later status change moves lastChangeTime past it.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.obdarix.suaraburungkenari.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.obdarix.suaraburungkenari.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name is what lets startSaving accept the same file again,
                    // because startSaving skips a name equal to savingFileName.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.obdarix.suaraburungkenari.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.obdarix.suaraburungkenari.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes in two modes chosen by MERGE_AND_DELETE. Merge mode folds
     * another cache file into the current map and disposes of that file; the normal mode installs
     * the loaded map when its file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obdarix.suaraburungkenari.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.obdarix.suaraburungkenari.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean success = false;
                        // Merging the current file into itself is skipped, and so is a name that
                        // has no registered map, so nothing is broadcast in those cases.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = internalStatusListener;
                                // The current entries are merged into the loaded map, which then
                                // becomes current and is registered under currentFileName, so the
                                // current name now points at the combined map.
                                if (map != currentCache && currentCache != null) {
                                    map.mergeFrom(currentCache);
                                }
                                currentCache = map;
                                registerCache(currentFileName, currentCache);
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The source file is deleted in the background once merged;
                                    // its result is ignored because the merged data already lives
                                    // in the current map.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // nothing to do once the merged file is gone
                                        }
                                    }).execute(filePath);
                                }
                                // Sets the preferences marker so mergeCacheFile never asks to
                                // merge this file again, and drops its map from the registry.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // Only a load for the file that is still current is applied. setCurrentFile
                    // with merge picks up the map registered under that name and merges into it
                    // any entries the in-memory map gained while loading ran.
                    if (filename.equals(currentFileName)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.obdarix.suaraburungkenari.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.obdarix.suaraburungkenari.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.obdarix.suaraburungkenari.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only marked so it is not retried; markNotFound
                // ignores a null or empty name, and no error is broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.obdarix.suaraburungkenari.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.obdarix.suaraburungkenari.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are ignored and leave no marker, so a later mergeCacheFile for
                // the same file tries again.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that were recorded into a cache file other
     * than the current one, keyed by the KEY extra. The foreground count is lowered only when that
     * URI is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obdarix.suaraburungkenari.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.obdarix.suaraburungkenari.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obdarix.suaraburungkenari.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Both branches report DOWNLOADED; only a pending URI also clears its pending
                    // entry and lowers the foreground count, which can trigger the save and
                    // stopForeground at zero.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }

            if ("com.obdarix.suaraburungkenari.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.obdarix.suaraburungkenari.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate and used by every broadcast and receiver here; LocalBroadcastManager
     * delivers only inside this app's process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Names of the save and load in progress. They are null until onCreate sets them to "", they
     * guard against starting the same save or load twice, and the receivers clear them.
     */
    private String savingFileName;
    private String loadingFileName;
    private String currentFileName = "";
    /**
     * A file name whose load waits for the running save to finish; the saver receiver loads it and
     * resets it to "".
     */
    private String pendingFileName = "";

    /**
     * URIs whose download is in progress and counted as foreground; null rather than empty when
     * none remain.
     */
    private Set<String> pendingUrls;
    /**
     * Number of open foreground downloads; each showForegroundNotification call adds one, and each
     * pending outcome removes one, never below zero.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Every call counts one more download while reusing the single notification id, so several
     * downloads share one foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    private StatusListener listener;

    /**
     * Both start at zero, so nothing counts as unsaved until a status change stamps
     * lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Given to each map this service owns, and turns a map-driven deletion into a DELETED
     * broadcast, or into an ERROR broadcast whose message names the path that could not be
     * deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener declared above is already set
     * here; this map exists before onCreate, which attaches the status listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Capacity argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /// Cache maps registered by file name.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Static, so the registry is shared by every service instance and outlives onDestroy.
     * ConcurrentHashMap rejects null keys and values, which is why an empty name is ignored and a
     * null map removes the entry instead of storing it.
     */
    public static void registerCache(String filePath, AudioCacheMap map) {
        if (filePath != null && filePath.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filePath, map);
                } else {
                    cacheMaps.remove(filePath);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filePath) {
        AudioCacheMap existingMap = null;
        if (filePath != null && filePath.length() > 0) {
            if (cacheMaps != null) {
                existingMap = cacheMaps.get(filePath);
            }
        }
        return existingMap;
    }

    private static final String MARKER_NOT_FOUND = "notfound_";
    /**
     * Stores true under the "notfound_" prefix plus the file name in the private
     * "AudioCacheService" preferences; apply writes to disk asynchronously, and mergeCacheFile
     * reads the key back.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(MARKER_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before the saver is started. savingFileName then blocks a
     * second save of the same name until a saver broadcast clears it: two SAVE_CACHE requests for
     * "a" in a row start only one save.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, map);
                intent.putExtra("com.obdarix.suaraburungkenari.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }
    /**
     * A plain startService, unlike the saver; loadingFileName blocks a repeat load of the same
     * name, and a matching pendingFileName is cleared because its load has now begun.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obdarix.suaraburungkenari.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Reuses a registered map for the file, rebinding both listeners to this service and
     * optionally merging the current entries into it. Otherwise an empty map is made current and
     * registered at once and the real data is loaded asynchronously; the later LOADED broadcast
     * calls this again with merge, so entries added to that map meanwhile survive.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap existingMap = getCache(filename);
        if (existingMap != null) {
            existingMap.deleteListener = deleteListener;
            existingMap.statusListener = internalStatusListener;
            if (merge && currentCache != null && existingMap != currentCache) {
                existingMap.mergeFrom(currentCache);
            }
            currentCache = existingMap;
        } else {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = internalStatusListener;
            registerCache(filename, currentCache);
            startLoading(filename);
        }
        currentFileName = filename;
    }

    /**
     * Saves only when a change is newer than the last confirmed save; with no current file name,
     * startSaving ignores the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Always saves, and saves the current map even under a name other than currentFileName,
     * registering it under that name as well.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT, the same category the receivers in this
     * service add to their filters.
     */
    final void broadcastDownloaded(String fromUrl, String savePath) {
        Intent intent = new Intent();
        intent.setAction("com.obdarix.suaraburungkenari.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdarix.suaraburungkenari.extra.FROM_URI", fromUrl);
        intent.putExtra("com.obdarix.suaraburungkenari.extra.TO_PATH", savePath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUrl, String savePath) {
        Intent intent = new Intent();
        intent.setAction("com.obdarix.suaraburungkenari.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdarix.suaraburungkenari.extra.FROM_URI", fromUrl);
        intent.putExtra("com.obdarix.suaraburungkenari.extra.TO_PATH", savePath);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fromUrl, String savePath) {
        Intent intent = new Intent();
        intent.setAction("com.obdarix.suaraburungkenari.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdarix.suaraburungkenari.extra.FROM_URI", fromUrl);
        intent.putExtra("com.obdarix.suaraburungkenari.extra.TO_PATH", savePath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.obdarix.suaraburungkenari.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdarix.suaraburungkenari.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Reports an error with FILE set to an empty string and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obdarix.suaraburungkenari.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdarix.suaraburungkenari.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Unlike broadcastError, this sends the text in ERROR_MESSAGE and puts the URI or file name in
     * FILE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.obdarix.suaraburungkenari.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdarix.suaraburungkenari.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.obdarix.suaraburungkenari.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.obdarix.suaraburungkenari.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdarix.suaraburungkenari.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads currentCache once into a local so the null check and the call use the same map; after
     * onDestroy these setters do nothing.
     */
    public final void setProgress(String fileName, int progress) {
        AudioCacheMap map = currentCache;
        if (map != null) {
            map.setProgress(fileName, progress);
        }
    }
    public final void setProgressState(String fileName, int progress, CacheItem.ItemState state) {
        AudioCacheMap map = currentCache;
        if (map != null) {
            map.setProgressAndState(fileName, progress, state);
        }
    }
    public final void setItemStatus(String filename, CacheItem.ItemState status) {
        AudioCacheMap map = currentCache;
        if (map != null) {
            map.setState(filename, status);
        }
    }
    public final void setItemFlag(String filename, boolean flag) {
        AudioCacheMap map = currentCache;
        if (map != null) {
            map.setCached(filename, flag);
        }
    }

    /**
     * Asks the loader to read another cache file in merge mode; the result arrives in
     * AudioCacheLoaderReceiver's merge branch. Files marked not found, and the current file
     * itself, are skipped.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean(MARKER_NOT_FOUND + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obdarix.suaraburungkenari.extra.FILENAME", filename);
                intent.putExtra("com.obdarix.suaraburungkenari.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    /**
     * Switching to the current name does nothing. With no current name yet, the new file's map
     * absorbs the entries gathered so far. Switching from "a" to "b" first registers and saves
     * "a", then makes "b" current without merging, so entries from "a" do not leak into "b". With
     * no map at all, "b" is set without merging.
     */
    public final void switchCacheFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCache(currentFileName, currentCache);
                    saveCache(currentFileName);
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }
    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download has been started. It returns false for a null or empty URI, a missing map, or no
     * network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite the cached check is skipped; a cached flag whose file is gone falls
            // through and downloads the file again.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String toPath = currentCache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    currentCache.setState(fromUri, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkUtil.isAvailable()) {
                // The text is reset because the shared builder may still hold the last file name;
                // the notification goes up before the state changes so the service is in the
                // foreground while FileDownloader runs.
                Notification progressNotification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(progressNotification);
                currentCache.setState(fromUri, CacheItem.ItemState.QUEUED);
                new File(currentCache.getDirectory()).mkdirs();
                // The save path is built and stored in the map before the intent is filled,
                // because TO_PATH is read back from the map.
                String savePath = currentCache.buildPath(fromUri);
                currentCache.setPath(fromUri, savePath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.obdarix.suaraburungkenari.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.obdarix.suaraburungkenari.extra.TO_PATH", currentCache.getPath(fromUri));
                downloaderIntent.putExtra("com.obdarix.suaraburungkenari.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.obdarix.suaraburungkenari.extra.AUTOPLAY", autoplay);
                downloaderIntent.putExtra("com.obdarix.suaraburungkenari.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.obdarix.suaraburungkenari.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloaderIntent.putExtra("com.obdarix.suaraburungkenari.extra.AUTOPLAY_INTENT", intent);
                }
                downloaderIntent.putExtra("com.obdarix.suaraburungkenari.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.obdarix.suaraburungkenari.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(downloaderIntent);
                // The URI becomes pending only after the downloader is started; a second download
                // call for it then returns true at once.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false,null);
    }
    /**
     * Only queued or downloading entries get a cancel request. State and the foreground count
     * change only when a CANCELLED broadcast from FileDownloader arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.ItemState status = currentCache.getState(fromUri);
            if (status == CacheItem.ItemState.QUEUED || status == CacheItem.ItemState.DOWNLOADING) {
                Intent intent = new Intent("com.obdarix.suaraburungkenari.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.obdarix.suaraburungkenari.extra.FROM_URI", fromUri);
                intent.putExtra("com.obdarix.suaraburungkenari.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obdarix.suaraburungkenari.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }
    /**
     * A strict comparison, so equal timestamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }
    /**
     * ArraySet keeps the usually small set compact, and adding a URI that is already there leaves
     * one entry.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }
    /**
     * Built once on the "audio_cache" channel that onCreate registers on Android O and later, and
     * reused for every progress update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Returns false without network, for an unusable URI, or for an entry not flagged cached, and
     * true otherwise. An existing file is deleted asynchronously and reported by broadcast; a file
     * already gone only clears the flag and resets the state, with no DELETED broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!NetworkUtil.isAvailable()) {
                return false;
            }
            if (currentCache.isCached(fromUri)) {
                final String toPath = currentCache.getPath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file.exists()) {
                        // The callback clears the flag in this map, even if the file was switched
                        // or the service destroyed meanwhile.
                        final AudioCacheMap map = currentCache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                if (success) {
                                    map.setCached(fromUri, false);
                                    map.setState(fromUri, CacheItem.ItemState.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        task.execute(toPath);
                    } else {
                        currentCache.setCached(fromUri, false);
                        currentCache.setState(fromUri, CacheItem.ItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * After onDestroy currentCache is null, and these getters fall back to an empty item, false or
     * "".
     */
    public final CacheItem getCacheItem(String filename) {
        if (currentCache != null) {
            return currentCache.getItem(filename);
        }
        return CacheItem.empty();
    }
    public final boolean isItemInCache(String filename) {
        if (currentCache != null) {
            return currentCache.contains(filename);
        }
        return false;
    }
    public final boolean hasCachedFile(String filename) {
        if (currentCache != null) {
            return currentCache.isCached(filename);
        }
        return false;
    }
    public final String getFilePath(String url) {
        if (currentCache != null) {
            return currentCache.getPath(url);
        }
        return "";
    }
    public final String getFileName(String url) {
        if (currentCache != null) {
            return currentCache.getFileName(url);
        }
        return "";
    }

    /**
     * Attached to every map this service makes current. Each change stamps lastChangeTime, which
     * drives saveIfChanged, and is broadcast as STATUS_CHANGE with the enum constant's name in
     * STATUS.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.ItemState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.obdarix.suaraburungkenari.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obdarix.suaraburungkenari.extra.STATUS", state.name());
            intent.putExtra("com.obdarix.suaraburungkenari.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * broadcastManager is set before anything that sends or registers through it. The channel is
     * created before any notification is posted on Android O and later. Each receiver is
     * registered only if it is not already there, and the matching in-flight name is reset with
     * it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the shared EMPTY map, or a null one, with a fresh map that this service can
        // write to.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obdarix.suaraburungkenari.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obdarix.suaraburungkenari.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.obdarix.suaraburungkenari.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.obdarix.suaraburungkenari.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obdarix.suaraburungkenari.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.obdarix.suaraburungkenari.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.obdarix.suaraburungkenari.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.obdarix.suaraburungkenari.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.obdarix.suaraburungkenari.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.obdarix.suaraburungkenari.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.obdarix.suaraburungkenari.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.obdarix.suaraburungkenari.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.obdarix.suaraburungkenari.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.obdarix.suaraburungkenari.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.obdarix.suaraburungkenari.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this same service instance.
        return new LocalBinder<AudioCacheService>(this);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    @Override
    public void onDestroy() {
        // Receivers are removed first so no callback runs against a half-torn-down service.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save still starts here, but its SAVED broadcast no longer reaches this service, so
        // lastSaveTime is not updated.
        saveIfChanged();
        // Maps switched away from stay registered, so none may keep listeners of this service.
        if (cacheMaps != null) {
            // The static registry outlives this instance, so every map in it drops its listeners
            // and none keeps a reference to this service.
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches the action strings; START and SET_ITEM are accepted but do nothing.
        final String action = intent.getAction();
        if (action.equals("com.obdarix.suaraburungkenari.AudioCache.action.START")) {
            // no action
        } else if (action.equals("com.obdarix.suaraburungkenari.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file; if both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // confirmed save; without it the current map is always saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.obdarix.suaraburungkenari.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.obdarix.suaraburungkenari.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            startLoading(filename);
        } else if (action.equals("com.obdarix.suaraburungkenari.AudioCache.action.SET_ITEM")) {
            // no action
        } else if (action.equals("com.obdarix.suaraburungkenari.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obdarix.suaraburungkenari.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obdarix.suaraburungkenari.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obdarix.suaraburungkenari.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers learn the outcome from the AudioCache
            // broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.obdarix.suaraburungkenari.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.obdarix.suaraburungkenari.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }
}
