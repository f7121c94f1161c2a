/*
 * Resolves a URL to a local file for a Listener. download() answers straight from the cache when
 * both the cached flag and the file on disk are present. Otherwise it registers a one-off local
 * broadcast receiver and asks AudioCacheService to fetch the URL. The receiver picks out this
 * URL's events, unregisters itself on the first terminal one, and turns ERROR or CANCELLED into an
 * error code through fail(). A refused start is reported as ERROR_NO_NETWORK.
 */
package com.obdarix.suaraburungkenari;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets one track's file through the audio cache: a cached file is handed over at once, any other
 * is downloaded by AudioCacheService and handed over when its broadcasts tell that it is done.
 * The listener always hears onDownloadFinished last; after a failure, onError comes first and the
 * result has no path.
 */
class Downloader {
    interface Listener {
        void onDownloadFinished(DownloadResult result);

        void onError(String message, int code);
    }

    /**
     * Negative codes passed to Listener.onError, one for each way fail() is reached: an ERROR
     * status, a CANCELLED status, or cache.download returning false.
     */
    static final int ERROR_DOWNLOAD = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NO_NETWORK = -3;

    /**
     * Extra and action names that must match what the cache service puts on its broadcasts,
     * because the receiver compares them as plain strings.
     */
    private static final String EXTRA = "com.obdarix.suaraburungkenari.extra.";
    private static final String DOWNLOADED = "com.obdarix.suaraburungkenari.AudioCache.broadcast.DOWNLOADED";
    private static final String STATUS_CHANGE = "com.obdarix.suaraburungkenari.AudioCache.broadcast.STATUS_CHANGE";

    private final Context context;
    private final AudioCacheService cache;

    Downloader(Context context, AudioCacheService cache) {
        this.context = context;
        this.cache = cache;
    }

    void download(final String url, final Listener listener) {
        // The flag alone is not enough: a URL marked cached whose file has since gone is
        // downloaded again.
        if (cache.hasCachedFile(url) && new File(cache.getFilePath(url)).exists()) {
            listener.onDownloadFinished(new DownloadResult(cache.getFilePath(url)));
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // DOWNLOADED names the URL in FROM_URI and STATUS_CHANGE names it in FILE. Events
                // for other URLs, and statuses other than ERROR and CANCELLED, leave the receiver
                // registered and waiting.
                if (DOWNLOADED.equals(intent.getAction()) && url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    listener.onDownloadFinished(new DownloadResult(intent.getStringExtra(EXTRA + "TO_PATH")));
                } else if (STATUS_CHANGE.equals(intent.getAction()) && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                    String status = intent.getStringExtra(EXTRA + "STATUS");
                    if (CacheItem.ItemState.ERROR.name().equals(status)) {
                        broadcastManager.unregisterReceiver(this);
                        fail(url, ERROR_DOWNLOAD, listener);
                    } else if (CacheItem.ItemState.CANCELLED.name().equals(status)) {
                        broadcastManager.unregisterReceiver(this);
                        fail(url, ERROR_CANCELLED, listener);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(DOWNLOADED);
        filter.addAction(STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download starts, so no event for this URL can arrive before anyone
        // is listening.
        broadcastManager.registerReceiver(receiver, filter);
        if (!cache.download(url, false, false, null)) {
            broadcastManager.unregisterReceiver(receiver);
            fail(url, ERROR_NO_NETWORK, listener);
        }
    }

    private void fail(String url, int code, Listener listener) {
        listener.onError(context.getString(R.string.unable_to_download, url), code);
        listener.onDownloadFinished(new DownloadResult(null));
    }
}
