/*
 * Runs playlist load, expand and save jobs as an IntentService: onHandleIntent takes queued
 * intents one at a time on a worker thread, while onStartCommand runs on the main thread and acts
 * on cancel requests at once. Each job moves a volatile status through setStatus, which also
 * commits it to private SharedPreferences so that the static getStatus and is* queries can read it
 * from other components. Results go out as local broadcasts carrying the status name, file name
 * and playlist ID. The static loadedPlaylist holds the last loaded or expanded playlist, and both
 * expand and save work on it, so a load must come first.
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

public class Audioplayer_1583751966_25d1527554_PlaylistManager extends IntentService {

    /**
     * Built by the static getPrefix method during class initialisation; every action and broadcast
     * name below shares it, so senders and receivers must use these exact strings.
     */
    static private final String ACTION_PREFIX = getPrefix();
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use their own prefix, separate from the one for action and broadcast names.
     */
    private  static final String EXTRA_PREFIX = "com.obdarix.suaraburungkenari.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance; volatile because onHandleIntent writes it on the worker
     * thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static private final String SHARED_PREFS = "com.obdarix.suaraburungkenari.Audioplayer_1583751966_25d1527554.PlaylistManager";

    /**
     * Shared across instances and with callers through getLoadedPlaylist; assigned only in
     * setLoadedPlaylist, which the loaded and expanded broadcasts call before sending.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * The current loader and expander are kept in fields so that cancel and onDestroy, on the main
     * thread, can reach the job running on the worker thread; each new load or save replaces
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    private static final String

    KEY_STATUS = "STATUS";

    public Audioplayer_1583751966_25d1527554_PlaylistManager() {
        super("Audioplayer_1583751966_25d1527554_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as accepting a
     * stored file of any age.
     */
    static Intent createLoadIntent(Context context, String loadFileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1583751966_25d1527554_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, loadFileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a load or save in
        // progress is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is set first so that isLoadingOrExpanding reports true while the file is
            // read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, one day; createLoadIntent always
                // sets 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (loadFileName == null || "".equals(loadFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFileName);
                } else {
                    final Playlist playlist = loadPlaylist(loadFileName, maxAgeMillis);

                    // Cancellation wins over a result: even if loadPlaylist already set FRESH and
                    // returned a playlist, the status becomes CANCELLED_LOADING and an error is
                    // broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFileName);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(loadFileName, playlist);
                    } else {
                        // A null playlist without cancellation keeps the status loadPlaylist
                        // chose, such as STALE, NOT_FOUND or ERROR_LOADING, and that name travels
                        // in the broadcast.
                        broadcastPlaylistNotLoaded(loadFileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the static playlist from an earlier load or expand; with
                // none, the job ends with ERROR_EXPANDING and an error broadcast without file name
                // or ID.
                final Playlist basePlaylist = loadedPlaylist;
                String expandPlaylistId = basePlaylist == null ? null : basePlaylist.id;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null);
                } else {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a file name other than the empty
                    // string; a null name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;

                    // A cancel that arrived before this job started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                        expandedPlaylist = null;
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, basePlaylist);
                    }

                    // A cancel during expansion is seen through the expander rather than the
                    // cancelled flag.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is told first; the broadcast then replaces
                        // loadedPlaylist with the expanded one, so a following save or expand uses
                        // it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds now; with no playlist or no file name,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread because onHandleIntent would see it only after the
            // running job finished; the intent is still passed to super and queued, and
            // onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

        if (sp != null && sp.contains(KEY_STATUS)) {
            // Values are written only by saveStatus from status.name(), so valueOf maps each one
            // back to its constant.
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so getStatus sees the new value as soon as setStatus
        // returns.
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();

            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading starts so that a cancel can reach it mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is taken before loading, so age counts from the start of the load; with a
                // one-day limit a file stamped three hours earlier gives age 10800000 and is
                // FRESH, while a stamp in the future gives a negative age and is STALE.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long age = now - loader.timestamp;

                    // A non-positive maximum age accepts a file of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel or onDestroy during the save acts on this loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName);
                }
            }
        }
    }

    private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, Playlist basePlaylist) {
        Playlist expandedPlaylist = null;

        if (basePlaylist != null) {
            final Resources rs = getResources();

            if (rs != null) {
                // Created with the base playlist's ID and name and kept in the field so that
                // cancel and onDestroy can stop it mid-expansion.
                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                if (expander != null) {
                    // The resource IDs come from intent extras, which default to 0 when absent.
                    final String[] files = rs.getStringArray(filesResId);
                    final String[] titles = rs.getStringArray(titlesResId);
                    final String[] descriptions = rs.getStringArray(descriptionsResId);
                    final String[] trackTypes = rs.getStringArray(trackTypesResId);

                    // Carry the base playlist's labels over to the expanded playlist
                    expander.author = basePlaylist.author;
                    expander.source = basePlaylist.source;
                    expander.description = basePlaylist.description;

                    expander.artwork = basePlaylist.artwork;

                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                            .build();
                }
            }
        }

        return expandedPlaylist;
    }

    private void broadcastPlaylistSaved(String saveFileName) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, saveFileName);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Like the other status queries, this reads the persisted value, so it works from any
     * component with a Context, not only inside the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static so the prefix is ready when ACTION_PREFIX is initialised.
     */
    static public String getPrefix() {
        return "com.obdarix.suaraburungkenari.Audioplayer_1583751966_25d1527554.PlaylistManager.";
    }

    private void broadcastPlaylistLoaded(String loadFileName, Playlist playlist) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before sending, so a receiver calling getLoadedPlaylist sees
        // the new one.
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, loadFileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String loadFileName) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, loadFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName) {
        broadcastError(fileName, null);
    }

    /**
     * A null file name or playlist ID is left out of the intent, so receivers must allow for a
     * missing extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
