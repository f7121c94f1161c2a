/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can query it from other components without a service instance. A successful
 * load or expand replaces a static current playlist. EXPAND builds from whatever that field holds,
 * so a LOAD or setCurrentPlaylist must come first, and SAVE writes that same field to a file.
 * Cancellation arrives through onStartCommand on the main thread, which sets volatile flags, marks
 * the in-flight loader or expander cancelled and stops the service.
 */
package com.obdarix.suaraburungkenari;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1583763991_83d5a47b2f_PlaylistManager extends IntentService {
    private static final String EXTRA_FILENAME = "com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdarix.suaraburungkenari.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obdarix.suaraburungkenari.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.obdarix.suaraburungkenari.PlaylistManager.extra.STATUS";

    /**
     * Loader for the load or save in progress, replaced by each one; volatile because
     * onStartCommand and onDestroy on the main thread mark it cancelled while the worker thread is
     * using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent; while true, a finished LOAD is reported as cancelled and EXPAND
     * stops before reading resources.
     */
    private volatile boolean cancelled;

    /**
     * Shared by every instance and by callers through the static getter and setter; EXPAND and
     * SAVE read it, and successful LOAD and EXPAND results replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set; broadcasts copy its name into their status extra, and savePlaylist inspects
     * it to decide whether to send an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, so any stored copy is
     * accepted; a LOAD intent without the extra defaults to one day instead.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583763991_83d5a47b2f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the stored
     * timestamp is within the age limit; otherwise returns null with the reason in status.
     * Example: limit 86400000 and a copy stored two days ago gives age 172800000, above the limit,
     * so STALE and null. A timestamp later than now gives a negative age, also STALE unless the
     * limit is 0 or less. A cancelled load sets no status here; onHandleIntent reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before load, so age is measured from the start of the load rather than its
                // end.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the fresh playlist here, before
                        // onHandleIntent stores it and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value written by putStatus from the same preferences file and returns UNKNOWN if
     * none was stored yet; valueOf throws IllegalArgumentException for a stored string that names
     * no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.obdarix.suaraburungkenari.Audioplayer_1583763991_83d5a47b2f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * Base for the broadcast action strings below; receivers must register for these exact
     * strings.
     */
    private static final String ACTION_PREFIX = "com.obdarix.suaraburungkenari.Audioplayer_1583763991_83d5a47b2f.PlaylistManager.";

    /**
     * An action prefix guaranteed to be distinct for this application
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = "com.obdarix.suaraburungkenari.Audioplayer_1583763991_83d5a47b2f.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.obdarix.suaraburungkenari.Audioplayer_1583763991_83d5a47b2f.PlaylistManager.action.SAVE";

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1583763991_83d5a47b2f_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status moves SAVING then SAVED, followed by a saved broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            }
        }
        // Tests the status field rather than a local flag, so the argument check and the
        // IOException path both reach this single error broadcast.
        if (status == PlaylistStatus.ERROR_SAVING) {
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step, so the static readers see the status this
     * instance just set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, blocking the worker thread, so a readStatus call made right
     * after sees the new value.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.obdarix.suaraburungkenari.Audioplayer_1583763991_83d5a47b2f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which operation failed or was cancelled; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status, so any ContextWrapper such as an activity can
     * use them while the service runs or after it has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    public Audioplayer_1583763991_83d5a47b2f_PlaylistManager() {
        super("Audioplayer_1583763991_83d5a47b2f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load, or a save not yet flagged SAVING, is marked cancelled; once status is SAVING the
        // write is left running.
        if (status != PlaylistStatus.SAVING && storage != null && ( storage.isLoading() || storage.isSaving() )) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && ( expander.isStarted() || expander.isRunning() )) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, handling queued intents one by one, and dispatches on the
        // action string.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any of the three cancellation flags turns the result into CANCELLED_LOADING
                    // even when a playlist came back, and the current playlist is then left
                    // unchanged.
                    if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING, and the status extra
                        // tells receivers which one.
                        if (loadedPlaylist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local, so a concurrent setCurrentPlaylist cannot change the
                // source partway through expanding.
                final Playlist pl = currentPlaylist;
                if(pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = pl.id;
                    // An id missing from the intent defaults to 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so a save can still be requested
                    // with it and then fails in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = ( !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypeResIds);
                                // Metadata is copied from the current playlist; only the track
                                // list comes from the resource arrays.
                                expander.description = pl.description;
                                expander.source = pl.source;
                                expander.author = pl.author;
                                expander.artwork = pl.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation of the expander takes precedence over a playlist it may already
                    // have built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is notified first, then the current playlist is
                        // replaced before the expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving follows the EXPANDED status and broadcast, so receivers first
                        // learn of the expansion, then of SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the current playlist holds; if nothing is loaded, savePlaylist
                // reports ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private final static String ACTION_CANCEL = "com.obdarix.suaraburungkenari.Audioplayer_1583763991_83d5a47b2f.PlaylistManager.action.CANCEL";
    private final static String ACTION_EXPAND = "com.obdarix.suaraburungkenari.Audioplayer_1583763991_83d5a47b2f.PlaylistManager.action.EXPAND";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
