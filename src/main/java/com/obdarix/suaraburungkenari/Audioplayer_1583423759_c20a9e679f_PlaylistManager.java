/*
 * Runs playlist loading, expanding and saving as queued background work. onHandleIntent handles
 * each LOAD, EXPAND or SAVE intent on the IntentService worker thread. onStartCommand catches
 * CANCEL on the main thread, so it can reach work that is already running. Each step records its
 * progress through setStatus, which keeps the status in a field and in shared preferences, where
 * the static readStatus helpers let other components poll it. Results leave only as local
 * broadcasts, and a successful load or expand also replaces the static currentPlaylist, which
 * later EXPAND and SAVE requests take as their input.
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

public class Audioplayer_1583423759_c20a9e679f_PlaylistManager extends IntentService
{
	private static final String 	PREFIX						= "com.obdarix.suaraburungkenari.Audioplayer_1583423759_c20a9e679f.PlaylistManager.";
	private static final String 	PREFS_NAME					= "com.obdarix.suaraburungkenari.Audioplayer_1583423759_c20a9e679f.PlaylistManager";
	private static final String 	EXTRA_PREFIX				= "com.obdarix.suaraburungkenari.PlaylistManager.";
	private static final String 	ACTION_LOAD 				= PREFIX + "action.LOAD";
	private static final String 	ACTION_SAVE 				= PREFIX + "action.SAVE";
	private static final String 	ACTION_EXPAND 				= PREFIX + "action.EXPAND";
	private static final String 	ACTION_CANCEL 				= PREFIX + "action.CANCEL";
	private static final String 	INTENT_EXTRA_FILENAME 		= EXTRA_PREFIX + "extra.FILENAME";
	private static final String 	INTENT_EXTRA_PLAYLIST_ID 	= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Value is in milliseconds; zero or less turns the age check in loadPlaylist off.
	 */
	private static final String 	INTENT_EXTRA_MAX_AGE 		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String 	INTENT_EXTRA_ERROR 			= EXTRA_PREFIX + "extra.STATUS";
	private static final String 	INTENT_EXTRA_FILES_RES 		= EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String	 	INTENT_EXTRA_TITLES_RES 	= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String 	INTENT_EXTRA_DESCRIPTIONS_RES = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String 	INTENT_EXTRA_TRACK_TYPES_RES = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String 	INTENT_EXTRA_SAVE_EXPANDED 	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String 	PLAYLIST_LOADED_BROADCAST 	= PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String		PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String		PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String 	PLAYLIST_SAVED_BROADCAST 	= PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String 	ERROR_BROADCAST 			= PREFIX + "broadcast.ERROR";
    /**
     * 24 h = 86,400,000 ms, used only when a LOAD intent has no max-age extra at all.
     */
    private static final long 		MAX_AGE_MS = 24 * 60 * 60 * 1000;
    private LocalBroadcastManager 	localBroadcastManager;
    /**
     * Only ever set to true, by a CANCEL; after that every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it outlives each service instance; set by setCurrentPlaylist and by the loaded
     * and expanded broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;


    public Audioplayer_1583423759_c20a9e679f_PlaylistManager() {
        super(Audioplayer_1583423759_c20a9e679f_PlaylistManager.class.getSimpleName());
    }

    public static String getPrefix() { return PREFIX; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Sends a max age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583423759_c20a9e679f_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        intent.putExtra(INTENT_EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; a running load is only flagged CANCELLED here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
           loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // reaches a load or expand already running on the worker thread instead of waiting
            // behind it.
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
        // The CANCEL intent is still queued and later reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE, MAX_AGE_MS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playList = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns because a cancel can arrive while it runs;
                // any cancel outranks the result, even a loaded playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playList != null) {
                    broadcastPlaylistLoaded(filename, playList);
                } else {
                    // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                    // or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expand works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist playList = currentPlaylist;
                if (playList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playListId = playList.id;
                // Each resource id is 0 when its extra is absent, and expandPlaylist passes it
                // straight to getStringArray.
                final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES, 0);
                final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES, 0);
                final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES, 0);
                final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES, 0);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one does not; savePlaylist then
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(INTENT_EXTRA_SAVE_EXPANDED, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListId);
                    return;
                } else {
                    expandedPlaylist = expandPlaylist(playList, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService and listeners hear of the expansion before the save starts, so
                    // they are told even if the save then fails.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playListId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status is set here and again inside savePlaylist; a null currentPlaylist or
                // filename ends in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playList = currentPlaylist;
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(playList, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, loader failure, stale file or I/O error, and sets status to match
     * except after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playList = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel returns null without touching status, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long fileAge = now - loader.timestamp;
                // E.g. maxAge 86,400,000 and a file saved 25 h ago gives fileAge 90,000,000, which
                // is larger, so STALE; a timestamp in the future gives a negative age and is stale
                // too.
                if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playList = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playList);
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playList;
    }

    private void savePlaylist(Playlist playList, String filename) {
        if (playList == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a CANCEL or onDestroy during the save sees this loader;
        // onDestroy skips it while status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playList);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist expandPlaylist(final Playlist playList, int filesResId, int titlesResId, int descriptionsResId,
        int trackTypesResId)  {
        if (playList == null)
            return null;

        Resources resources = getResources();
        if (resources == null)
            return null;

        // Stored in the field before expanding so that onStartCommand and onDestroy can cancel it
        // mid-run.
        this.expander = new Playlist.PlaylistExpander(playList.id, playList.name);
        if (expander == null)
            return null;

        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);

        // Only these metadata fields are handed over from the source playlist; id and name already
        // went in through the constructor.
        this.expander.description = playList.description;
        this.expander.artwork = playList.artwork;
        this.expander.author = playList.author;
        this.expander.source = playList.source;

        return expander.expand(files, titles, descriptions, trackTypes)
                   .build();
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playList) {
        if (playList != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sending the loaded broadcast also makes this playlist the current one, so a
            // following EXPAND or SAVE works on it.
            currentPlaylist = playList;
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playList.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * These helpers read the persisted status, so they work from any component, whether or not the
     * service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise valueOf maps the stored enum name
     * back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) return result;
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus right after setStatus sees the new value.
        editor.commit();
    }

    private void broadcastPlaylistExpanded(Playlist playList) {
        if (playList != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playList;
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playList.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_ERROR, status.name());
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The second argument is a playlist id, not a playlist, and each null argument is left out of
     * the intent.
     */
    private void broadcastError(String filename, String playList) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error extra is taken from the status field, so callers set the status before
        // broadcasting.
        intent.putExtra(INTENT_EXTRA_ERROR, this.status.name());
        if (filename != null)
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        if (playList != null)
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playList);
        localBroadcastManager.sendBroadcast(intent);
    }
}
