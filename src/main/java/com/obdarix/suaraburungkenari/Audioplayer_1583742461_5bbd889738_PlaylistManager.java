/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Each request updates
 * a status that is kept both in a volatile field and in private SharedPreferences, so the static
 * helpers let other classes poll it without a service instance. A loaded or expanded playlist is
 * kept in a static field, which later expand and save requests read, so a load or
 * setCurrentPlaylist call must come before either. Cancel requests are handled in onStartCommand
 * on the main thread, where they flag the running loader or expander and stop the service.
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

public class Audioplayer_1583742461_5bbd889738_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors, so it outlives any single service
     * instance; replaced after a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirror of the last value passed to setStatus; volatile because onHandleIntent writes it on
     * the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy reach into it from the
     * main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel request; onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Request actions are handled in onHandleIntent; broadcast actions are what receivers filter
     * on. Every one of them starts with the prefix returned by getActionPrefix.
     */
    private static final String
        ACTION_LOAD =
          "com.obdarix.suaraburungkenari.Audioplayer_1583742461_5bbd889738.PlaylistManager.action.LOAD",
        ACTION_EXPAND =
          "com.obdarix.suaraburungkenari.Audioplayer_1583742461_5bbd889738.PlaylistManager.action.EXPAND",
        ACTION_SAVE =
          "com.obdarix.suaraburungkenari.Audioplayer_1583742461_5bbd889738.PlaylistManager.action.SAVE",
        ACTION_CANCEL =
          "com.obdarix.suaraburungkenari.Audioplayer_1583742461_5bbd889738.PlaylistManager.action.CANCEL",
        ACTION_PLAYLIST_LOADED =
          "com.obdarix.suaraburungkenari.Audioplayer_1583742461_5bbd889738.PlaylistManager.broadcast.PLAYLIST_LOADED",
        ACTION_PLAYLIST_EXPANDED =
          "com.obdarix.suaraburungkenari.Audioplayer_1583742461_5bbd889738.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        ACTION_PLAYLIST_SAVED =
          "com.obdarix.suaraburungkenari.Audioplayer_1583742461_5bbd889738.PlaylistManager.broadcast.PLAYLIST_SAVED",
        ACTION_PLAYLIST_NOT_LOADED =
          "com.obdarix.suaraburungkenari.Audioplayer_1583742461_5bbd889738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        ACTION_ERROR =
          "com.obdarix.suaraburungkenari.Audioplayer_1583742461_5bbd889738.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so they do not start with
     * getActionPrefix(); PREFS_NAME names the preferences file in which PREF_STATUS holds the enum
     * name of the current status.
     */
    private static final String
        EXTRA_FILENAME =
          "com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME",
        EXTRA_PLAYLIST_ID =
          "com.obdarix.suaraburungkenari.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_FILES_RES_ID =
          "com.obdarix.suaraburungkenari.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID =
          "com.obdarix.suaraburungkenari.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID =
          "com.obdarix.suaraburungkenari.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID =
          "com.obdarix.suaraburungkenari.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING =
          "com.obdarix.suaraburungkenari.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_MAX_AGE_MILLISECS =
          "com.obdarix.suaraburungkenari.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_STATUS =
          "com.obdarix.suaraburungkenari.PlaylistManager.extra.STATUS",
        PREFS_NAME =
          "com.obdarix.suaraburungkenari.Audioplayer_1583742461_5bbd889738.PlaylistManager",
        PREF_STATUS =
          "STATUS";
    
    // In practice, this really means 1 day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

    /**
     * Returns the common start of every ACTION_ string, letting a receiver recognise this
     * service's broadcasts without access to the private constants.
     */
    public static String getActionPrefix() {
        return "com.obdarix.suaraburungkenari.Audioplayer_1583742461_5bbd889738.PlaylistManager.";
    }

    /*
     * Intent-creating methods. These ones should be used so the sender doesn't have to 
     * know anything about the internals of the intent contents.
     */
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583742461_5bbd889738_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a stored playlist loads
        // however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
     * Status-reading methods. These static methods allow other classes using this one to 
     * check its status.
     */

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Works from any context without the service running; the result is UNKNOWN when nothing
        // has been written yet.
        PlaylistStatus 
          status = PlaylistStatus.UNKNOWN;
        SharedPreferences 
          prefs = context.getSharedPreferences(
                    PREFS_NAME,
                    Context.MODE_PRIVATE);
        // writeStatusPref stores the enum's name(), which valueOf turns back into the same
        // constant.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                       prefs.getString(
                         PREF_STATUS, 
                         PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Each of these checks reads the preferences afresh, so its answer reflects the last
        // setStatus call made by any instance.
        PlaylistStatus status = readStatus(context);
        return 
          (status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return 
          (status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING);
    }

    /*
     * Playlist getter/setter.
     */
    
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Null until a load or expand succeeds or a caller sets a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1583742461_5bbd889738_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1583742461_5bbd889738_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // Don't forget the superclass!
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're being shut down in the middle of a load or expand, make
        // sure to stop that.
        if (status != PlaylistStatus.SAVING && 
            loader != null && 
            (loader.isLoading() || loader.isSaving()))
        {
            // Skipped while status is SAVING, so only a load is flagged; loadPlaylist's
            // isCancelled check then keeps it from returning a playlist.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            // Cancels an expander that has started or is running; onHandleIntent then sees
            // isCancelled and reports CANCELLED_EXPANDING.
            expander.cancel();
        }

        // Don't forget the superclass!
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so a load, expand and
        // save never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a playlist by filename.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms applies only to intents
                // that lack this extra; createLoadIntent always puts 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // This could be null if we're canceled in onDestroy() while in loadPlaylist().
                Playlist pl = null;

                // A null or empty filename is rejected before any loader is made; the error
                // broadcast then carries only the status ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    // No further processing.
                    return;
                }
                
                // Cancellation is checked before the result, so a playlist that finished loading
                // is discarded once a cancel was requested; the expander test also counts an
                // expander left from an earlier request if that one was cancelled.
                if (cancelled || 
                   (loader != null && loader.isCancelled()) || 
                   (this.expander != null && this.expander.isCancelled())) 
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl != null) {
                    // Send a broadcast notifying that the playlist has been loaded.
                    if (pl != null) {
                        Intent bc = new Intent();
                        bc.setAction(ACTION_PLAYLIST_LOADED);
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist see the new one.
                        Audioplayer_1583742461_5bbd889738_PlaylistManager.setCurrentPlaylist(pl);
                        bc.putExtra(EXTRA_FILENAME, filename);
                        bc.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(bc);
                    }
                } else {
                    // No playlist was loaded; report the status so the caller can
                    // decide what to do next.
    
                    Intent bc = new Intent();
                    bc.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is whatever loadPlaylist() left: STALE, NOT_FOUND or
                    // ERROR_LOADING; FRESH if getPlaylist() returned null.
                    bc.putExtra(EXTRA_STATUS, status.name());
                    bc.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bc);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; with none, the request ends at
                // ERROR_EXPANDING and the error broadcast has no filename or id.
                final Playlist originalPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                int resId, titleId, descriptionId, trackTypeId;

                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // Each extra names a string-array resource; files, titles, descriptions and
                    // track types are handed to expand in that order.
                    resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a filename other than the empty string and the flag; the
                    // flag defaults to false, so an intent without it only expands.
                    final boolean saveAfterExpanding =
                      !"".equals(saveFilename) && 
                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the original id and name and is kept in
                                // the field so a cancel arriving on the main thread can reach it
                                // during expand.
                                this.expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.name);
                                if (this.expander != null) {
                                    final String[] files = res.getStringArray(resId);
                                    final String[] titles = res.getStringArray(titleId);
                                    final String[] descriptions = res.getStringArray(descriptionId);
                                    final String[] trackTypes = res.getStringArray(trackTypeId);
        
                                    // Metadata that expansion does not produce is copied from the
                                    // original so the built playlist keeps it.
                                    this.expander.description = 
                                      originalPlaylist.description;
                                    this.expander.artwork = 
                                      originalPlaylist.artwork;
                                    this.expander.author = 
                                      originalPlaylist.author;
                                    this.expander.source =
                                      originalPlaylist.source;
        
                                    expandedPlaylist = 
                                      this
                                        .expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                                }
                            }
                        }
                    }
                    
                    // If we were in the middle of expanding, then
                    // we need to cancel.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // A cancel during expand wins over any playlist that was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before any save, while the
                        // status is EXPANDED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
        
                        // Send a broadcast notifying that the playlist has been expanded,
                        // so interested parties can pick it up.
                        if (expandedPlaylist != null) {
                            Intent bc = new Intent();
                            bc.setAction(ACTION_PLAYLIST_EXPANDED);
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1583742461_5bbd889738_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            bc.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bc);
                        }
        
                        // Now save if indicated.
                        if (saveAfterExpanding == true) {
                            // savePlaylist moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist pl = getCurrentPlaylist();
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // More of a flag than an action; this is handled by onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before IntentService queues the intent, so a
            // cancel takes effect while a worker request is still running instead of waiting its
            // turn.
            if (ACTION_CANCEL.equals(action)) {
                // Flag the cancellation and stop any running loader or expander.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the service to stop; onDestroy then repeats the cancellation for a
                // loader or expander still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued here; onHandleIntent then does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when cancelled, failed, stale, not found or unreadable, leaving the reason in
     * status. If the loader is cancelled, the status stays LOADING.
     */
    private Playlist
      loadPlaylist(String filename, long max_age_millisecs) {
        Playlist pl = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so age runs from the loader's timestamp to the
                // start of this request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loading was interrupted, stop processing.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE; a timestamp later than
                    // now gives a negative age, which is also stale.
                    long age = now - loader.timestamp;
                    // A max age of 0 or less skips this test entirely.
                    if (max_age_millisecs > 0 && 
                       (age < 0 || age > max_age_millisecs))
                    {
                        // Notify the caller, so it can apply its own criteria.
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }
                    // AudioService gets the same playlist object that onHandleIntent later stores
                    // as current.
                    pl = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Hand the loaded playlist to AudioService.
                    AudioService.onPlaylistLoaded(pl);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return pl;
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, a null filename or an empty filename skips saving and falls through to
        // ERROR_SAVING.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist for writing and replaces the field, so a cancel
            // request now flags this save's loader.
            this.loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here is what keeps the success path from reaching the error status
                // below.
                return;
            } catch (IOException e) {
                // After an IOException the status stays at SAVING until the lines after the if set
                // ERROR_SAVING.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        // Both copies change together: the field feeds broadcasts from this instance, the
        // preference feeds readStatus.
        status = newStatus;
        writeStatusPref(PREF_STATUS, newStatus);
    }

    private void writeStatusPref(
        String key, 
        PlaylistStatus newStatus) 
    {
        SharedPreferences
          prefs = getSharedPreferences(
                    PREFS_NAME, 
                    Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, newStatus.name());
                // commit writes synchronously, so the value is stored before setStatus returns and
                // before any broadcast that follows.
                ed.commit();
            }
        }
        
    }

    /*
     * Broadcast-sending methods.
     */
    
    private void broadcastPlaylistSaved(String filename) {
        // Carries only the filename; in both save paths the saved playlist is the current one,
        // reachable through getCurrentPlaylist.
        Intent bc = new Intent();
        bc.setAction(ACTION_PLAYLIST_SAVED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bc);    
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent bc = new Intent();
        bc.setAction(ACTION_ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status name, for example CANCELLED_EXPANDING
        // versus ERROR_EXPANDING.
        bc.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when known, so receivers must allow either to be
        // absent.
        if (filename != null) {
            bc.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bc);
    }
}
