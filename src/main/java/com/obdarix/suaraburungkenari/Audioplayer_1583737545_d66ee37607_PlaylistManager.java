/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step passes through setStatus, which
 * both sets mStatus and persists it in private SharedPreferences, so the static isExpanding-style
 * queries can read progress without a service instance. A successfully loaded or expanded playlist
 * is kept in the process-wide static sPlaylist; later expand and save requests start from it.
 * Cancel requests are caught in onStartCommand on the main thread and flag the running loader or
 * expander, which the worker checks after each step.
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

public class Audioplayer_1583737545_d66ee37607_PlaylistManager extends IntentService
{
    /**
     * Each action and broadcast name below begins with this prefix followed by "action." or
     * "broadcast."; the extra keys do not use it.
     */
    private static final String ACTION_PREFIX = "com.obdarix.suaraburungkenari.Audioplayer_1583737545_d66ee37607.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file that holds only the "STATUS" key.
     */
    private static final String PREFS_NAME = "com.obdarix.suaraburungkenari.Audioplayer_1583737545_d66ee37607.PlaylistManager";

    /**
     * Actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand, and
     * reaches onHandleIntent only as a no-op.
     */
    private static final String ACTION_LOAD = "com.obdarix.suaraburungkenari.Audioplayer_1583737545_d66ee37607.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obdarix.suaraburungkenari.Audioplayer_1583737545_d66ee37607.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.obdarix.suaraburungkenari.Audioplayer_1583737545_d66ee37607.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obdarix.suaraburungkenari.Audioplayer_1583737545_d66ee37607.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, all sent through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR and
     * NOT_LOADED carry the current status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.obdarix.suaraburungkenari.Audioplayer_1583737545_d66ee37607.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.obdarix.suaraburungkenari.Audioplayer_1583737545_d66ee37607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.obdarix.suaraburungkenari.Audioplayer_1583737545_d66ee37607.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.obdarix.suaraburungkenari.Audioplayer_1583737545_d66ee37607.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.obdarix.suaraburungkenari.Audioplayer_1583737545_d66ee37607.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obdarix.suaraburungkenari.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.obdarix.suaraburungkenari.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdarix.suaraburungkenari.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance in the process; written after a successful load or expand, or
     * through setCurrentPlaylist.
     */
    private static Playlist sPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader mLoader;

    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistExpander mExpander;

    /**
     * Set only by a CANCEL intent and never reset, so it affects the remaining work of this
     * service instance.
     */
    private volatile boolean mCancelled;

    private LocalBroadcastManager mBroadcastManager;

    public Audioplayer_1583737545_d66ee37607_PlaylistManager()
    {
        super("Audioplayer_1583737545_d66ee37607_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any readable saved file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1583737545_d66ee37607_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load a playlist
     * @param filename the name of the saved playlist file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        mLoader = new Playlist.PlaylistLoader();

        if (mLoader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured against the moment the
                // request started.
                long now = System.currentTimeMillis();

                mLoader.load(this, filename);

                // A cancelled loader falls through both branches, leaving the status at LOADING
                // and returning null; onHandleIntent then reports the cancellation.
                if (!mLoader.isCancelled() && !mLoader.hasFailed())
                {
                    long age = now - mLoader.timestamp;

                    // With the 24-hour default of 86,400,000 ms, a file saved 10 hours ago is
                    // FRESH and one saved 30 hours ago is STALE; a timestamp in the future gives a
                    // negative age and counts as STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = mLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in sPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // out of date
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (mLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnex)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status so callers in other components can check progress; returns
     * UNKNOWN before the first setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS"))
        {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            // valueOf needs an exact constant name, which setStatus supplies by always storing
            // status.name().
            status = PlaylistStatus.valueOf(name);
        }
        
        return status;

    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE will work from.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        sPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise a
     * loader wrapping the playlist writes it, and SAVED or ERROR_SAVING is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            mLoader = new Playlist.PlaylistLoader(playlist);

            if (mLoader != null)
            {
                try
                {
                    mLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The in-memory copy is read by onDestroy and broadcastError; the stored copy is read by the
     * static status queries.
     */
    private void setStatus(PlaylistStatus status)
    {
        mStatus = status;

        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the next step or
     * broadcast runs.
     */
    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from mStatus, so callers must call setStatus with the final status
     * before calling this.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        mBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return sPlaylist;
    }

    /**
     * These read the stored status, which stays at its last value after the service stops; after a
     * failed expand it reads ERROR_EXPANDING, so isExpanding returns false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained before any intent is handled, because every broadcast method depends on it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone while the status is SAVING, so destruction does
        // not flag a save in progress; an active expander is cancelled in every case.
        if (mStatus != PlaylistStatus.SAVING)
        {
            // flag a busy loader as cancelled
            if (mLoader != null && (mLoader.isLoading() || mLoader.isSaving()))
            {
                mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (mExpander != null && (mExpander.isStarted() || mExpander.isRunning()))
        {
            mExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Called on the IntentService worker thread; intents queue and run one after another.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 hours in millisecs
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null and would otherwise be reported as NOT_LOADED.
                    if (mCancelled || (mLoader != null && mLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; for example, an out-of-date
                        // file is reported here with EXTRA_STATUS "STALE".
                        Intent i = new Intent();

                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, mStatus.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        mBroadcastManager.sendBroadcast(i);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();

                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // sPlaylist is replaced only when a load succeeds, so a failed load
                            // keeps the previous playlist.
                            sPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            mBroadcastManager.sendBroadcast(i);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already held in sPlaylist; without one it fails with
                // ERROR_EXPANDING and no filename or id.
                Playlist basePlaylist = getCurrentPlaylist();

                if (basePlaylist != null)
                {
                    String baseId = basePlaylist.id;

                    // Each id must name a string-array resource, since getStringArray throws for
                    // an id that does not; the four arrays are passed together to expand.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int itemTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving; a null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean savePlaylist = ("".equals(filename) ? false : intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;

                    // An early cancel returns before any expander is created.
                    if (mCancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            mExpander = new Playlist.PlaylistExpander(basePlaylist
                                    .id, basePlaylist.name);
                            if (mExpander != null)
                            {
                                String[] items = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsId);
                                String[] itemTypes = resources.getStringArray(itemTypesId);

                                // The expander starts with only the base id and name, so the
                                // metadata fields are copied across by hand.
                                mExpander.description = basePlaylist.description;
                                mExpander.source = basePlaylist.source;
                                mExpander.author = basePlaylist.author;
                                mExpander.artwork = basePlaylist.artwork;

                                // The expander holds the base id, name and copied metadata, and
                                // build() produces the new playlist.
                                playlist = mExpander.expand(items, titles, descriptions, itemTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives during expand() is detected here and takes priority
                    // over any playlist that was built.
                    if (mExpander != null && mExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is notified before sPlaylist is replaced and
                        // PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent i = new Intent();

                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            sPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            mBroadcastManager.sendBroadcast(i);
                        }

                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // listeners hear EXPANDED first and then SAVED or ERROR.
                        if (savePlaylist)
                        {
                            // playlist expanded, now save the playlist
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or changes it to ERROR_SAVING if there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // see onStartCommand(...)
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach the loader or
     * expander that the worker is running; super still queues the intent, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId)
    {
        if (i != null)
        {
            String action = i.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                mCancelled = true;
                if (mLoader != null)
                {
                    mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (mExpander != null)
                {
                    mExpander.cancel();
                }

                // stopSelf leads to onDestroy, which flags the loader and expander again after the
                // current intent finishes.
                stopSelf();
            }
        }

        return super.onStartCommand(i, flags, startId);
    }
}
