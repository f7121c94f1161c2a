/*
 * Fetches one URL per queued intent on the IntentService worker thread and reports each step as a
 * local broadcast: CANCELLED, DOWNLOADED, DOWNLOADING, PROGRESS or ERROR. The static cancelTimes
 * map is the state shared between onStartCommand on the main thread and onHandleIntent on the
 * worker. The running download polls that map between reads.
 */
package com.obdarix.suaraburungkenari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every broadcast carries the
 * request's extras back, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT
 * come with each. The file is written under a temporary name and renamed when complete, so a file
 * at TO_PATH is always whole.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.obdarix.suaraburungkenari.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.obdarix.suaraburungkenari.FileDownloader.broadcast.";
    private static final String EXTRA = "com.obdarix.suaraburungkenari.extra.";

    /** Cancel time by URL: a download of that URL requested at or before it is stopped. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * The name given to the IntentService, which uses it for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on the main thread, so that it reaches the download that is
     * running; queued, it would wait behind it. onHandleIntent ignores the queued cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP counts from now, so it stops every download of that URL
            // requested up to this moment.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Compares the request time with the recorded cancel time. With a cancel at 1000, a request at
     * 900 gives 900 <= 1000 and the download stops. A request at 1100, made after the cancel, goes
     * ahead.
     */
    private static boolean isCancelled(String url, long requestTime) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && requestTime <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP reads as 0, so any cancel ever recorded for its URL stops
        // it.
        long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(url, requestTime)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // An existing target is kept and reported as downloaded, with no request made, unless
        // OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 becomes text/html before
            // the lookup in the list.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error(intent, "Unacceptable content type " + type + ": " + url);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[65536];
                // read returns -1 at the end of the stream. The cancel is checked before each
                // write, so a cancelled download stops within one 64 KB buffer.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(url, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast per read, each with the running byte count, so a 100
                    // KB body yields at least two.
                    Intent progress = new Intent(BROADCAST + "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress, intent);
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop's break leaves a partial .part file, which must be
            // deleted, not renamed.
            if (isCancelled(url, requestTime)) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(target)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                // A failed rename is thrown into the catch below, so it too deletes the .part file
                // and sends ERROR.
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String message) {
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message), request);
    }

    private void broadcast(Intent request, String event) {
        send(new Intent(BROADCAST + event), request);
    }

    /**
     * Copying the request's extras lets receivers match a broadcast to its request by FROM_URI.
     * The DEFAULT category matches filters that add it.
     */
    private void send(Intent broadcast, Intent request) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
