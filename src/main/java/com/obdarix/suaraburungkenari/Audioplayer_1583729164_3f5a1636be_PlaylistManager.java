/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can read the current
 * state from any ContextWrapper. A loaded or expanded playlist is kept in the static lastPlaylist,
 * which EXPAND and SAVE then work from, so a successful LOAD or setCurrentPlaylist has to come
 * first. CANCEL intents are acted on in onStartCommand on the main thread, which flags the running
 * loader or expander and stops the service; onHandleIntent checks those flags after the work
 * returns.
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

public class Audioplayer_1583729164_3f5a1636be_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.obdarix.suaraburungkenari.Audioplayer_1583729164_3f5a1636be.PlaylistManager.";
	private static final String PREFS_NAME = "com.obdarix.suaraburungkenari.Audioplayer_1583729164_3f5a1636be.PlaylistManager";
	/**
	 * Written by the worker thread and read on the main thread by onDestroy, hence volatile;
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander in progress are kept here so that onStartCommand and onDestroy,
	 * which run on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a CANCEL intent sets this, it stays true for this service instance, so any LOAD or
	 * EXPAND still handled by it also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives service instances; it is shared by EXPAND, SAVE, getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist lastPlaylist;
	static private final String ACTION_LOAD = "com.obdarix.suaraburungkenari.Audioplayer_1583729164_3f5a1636be.PlaylistManager.action.LOAD";
	static private final String ACTION_EXPAND = "com.obdarix.suaraburungkenari.Audioplayer_1583729164_3f5a1636be.PlaylistManager.action.EXPAND";
	static private final String ACTION_CANCEL = "com.obdarix.suaraburungkenari.Audioplayer_1583729164_3f5a1636be.PlaylistManager.action.CANCEL";
	static private final String ACTION_SAVE = "com.obdarix.suaraburungkenari.Audioplayer_1583729164_3f5a1636be.PlaylistManager.action.SAVE";
	static private final String BROADCAST_PLAYLIST_LOADED = "com.obdarix.suaraburungkenari.Audioplayer_1583729164_3f5a1636be.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obdarix.suaraburungkenari.Audioplayer_1583729164_3f5a1636be.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_EXPANDED = "com.obdarix.suaraburungkenari.Audioplayer_1583729164_3f5a1636be.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_ERROR = "com.obdarix.suaraburungkenari.Audioplayer_1583729164_3f5a1636be.PlaylistManager.broadcast.ERROR";
	static private final String EXTRA_FILENAME = "com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_PLAYLIST_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_FILES_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.obdarix.suaraburungkenari.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_STATUS = "com.obdarix.suaraburungkenari.PlaylistManager.extra.STATUS";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdarix.suaraburungkenari.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static private final String EXTRA_MAX_AGE_MILLISECS = "com.obdarix.suaraburungkenari.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 86400000 ms is 24 hours, the age limit a LOAD intent gets when it carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private final static long PLAYLIST_LOAD_MAX_AGE_MILLISECS = 86400000L;
			
    public Audioplayer_1583729164_3f5a1636be_PlaylistManager() {
        super("Audioplayer_1583729164_3f5a1636be_PlaylistManager");
    }
    
    /**
     * commit writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		putStatus(STATUS_KEY, status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor e = sp.edit();
    		if (e != null) {
    			e.putString(key, status.name());
    			e.commit();
    		}
    	}
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string is turned back into the
     * enum constant by its name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sp != null && sp.contains(STATUS_KEY)) {
    		value = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, value.name()));
    	}
    	return value;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Every action and broadcast name in this class starts with this prefix, so a receiver can
     * match all of them by it; the extra keys do not.
     */
    static public String getPrefix() {
    	return ACTION_PREFIX;
    }
    
    @Override
    public void onDestroy() {
    	// While saving, the loader is left alone so that a save in progress is not marked
    	// cancelled; the expander is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isLoading() || loader.isSaving())) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
    	}
    	
    	if (expander != null && (expander.isStarted() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this extra
     * gets the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null,
    			context, Audioplayer_1583729164_3f5a1636be_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 = no age limit
    	return intent;
    }
    
    /**
     * Returns the playlist only when the loader succeeded and the stored copy is young enough;
     * every other outcome returns null and leaves a status behind.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status stays LOADING, on failure it is ERROR_LOADING, and null is
				// returned; onHandleIntent then reports cancellation or NOT_LOADED.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: nothing to return
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, age
					// exceeds the limit and the status becomes STALE; a timestamp in the future
					// gives a negative age, which is also STALE unless maxAgeMillis is 0 or less.
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			    		// AudioService is told about the playlist before the result even reaches
			    		// onHandleIntent.
			    		AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
    }
    
    /**
     * A null or empty target filename fails at once with ERROR_SAVING; otherwise the loader is
     * replaced by one wrapping the given playlist, and the status ends as SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String saveAfterFilename) {
		if (playlist == null 
				|| saveAfterFilename == null || "".equals(saveAfterFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAfterFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, saveAfterFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveAfterFilename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveAfterFilename, null);		
				}
			}
		}
    }
    
    /**
     * The status name lets receivers tell the failure kinds apart; the filename and playlist id
     * are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
     }
    
    private void broadcastPlaylistSaved(String filename) {
    	final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
     }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast method relies on this field, and the IntentService lifecycle calls
    	// onCreate before any onHandleIntent.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
    			// true even for an intent that is about to fail.
    			setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_LOAD_MAX_AGE_MILLISECS);
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);		    		
		    		// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
		    		// during the load wins over any result.
		    		if (cancelled || (loader != null && loader.isCancelled()) ||
		    				(expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		} else {
			    		// The status extra tells receivers why nothing was loaded, for example
			    		// NOT_FOUND or STALE.
			    		if (playlist == null) {
			    			final Intent notLoadedIntent = new Intent();
			    			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			    			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			    			broadcastManager.sendBroadcast(notLoadedIntent);
			    		} else if (playlist != null) {
			    			Intent loadedIntent = new Intent();
			    			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// lastPlaylist changes only on success, so a failed load leaves the
			    			// previous playlist available to EXPAND and SAVE.
			    			lastPlaylist = playlist;
			    			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			    			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			broadcastManager.sendBroadcast(loadedIntent);		    		
			    		}
		    		}
        		}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			String playlistId = null;
    			// Without a prior playlist, the outer else reports ERROR_EXPANDING with neither a
    			// filename nor an id.
    			Playlist basePlaylist = lastPlaylist;
    			Playlist expandedPlaylist = null;		    			
	    		if (basePlaylist != null) {
	    			playlistId = basePlaylist.id;
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
	    			// An empty filename turns saving off even when it was requested; a null
	    			// filename does not, and savePlaylist then reports ERROR_SAVING.
	    			final boolean saveAfterExpanding = "".equals(saveAfterFilename) ?
	    					false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    			// Returning here skips the result checks below, so no EXPANDED or
		    			// ERROR_EXPANDING status follows.
		    			return;
		    		} else if (basePlaylist != null) {
			    		Resources resources = getResources();
			    		if (resources != null) {
				    		expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
				    		if (expander != null) {
				    			// carry the base playlist's properties over to the expanded one
				    			expander.description = basePlaylist.description;
				    			expander.source = basePlaylist.source;
				    			expander.author = basePlaylist.author;
				    			expander.artwork = basePlaylist.artwork;
					    		// The four resource arrays are handed over in the order files,
					    		// titles, descriptions and track types.
					    		expandedPlaylist = expander.expand(resources.getStringArray(filesResId),
					    				resources.getStringArray(titlesResId),
					    				resources.getStringArray(descriptionsResId),
					    				resources.getStringArray(trackTypesResId))
					    				.build();						    		
				    		}
			    		}
		    		}
	    			
		    		// The expander's own flag is checked first, since onStartCommand may cancel it
		    		// while expand is running.
		    		if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    		} else if (expandedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(expandedPlaylist);
			    		if (expandedPlaylist != null) {
			    			Intent expandedIntent = new Intent();
			    			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// lastPlaylist is replaced before the broadcast, so receivers calling
			    			// getCurrentPlaylist get the expanded playlist.
			    			lastPlaylist = expandedPlaylist;
			    			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    			broadcastManager.sendBroadcast(expandedIntent);		    		
			    		}
			    		if (saveAfterExpanding) {
			    			// Saving comes after the EXPANDED broadcast and moves the status on
			    			// through SAVING to SAVED or ERROR_SAVING.
			    			savePlaylist(expandedPlaylist, saveAfterFilename);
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
    			// savePlaylist sets SAVING again, or ERROR_SAVING if there is no last playlist or
    			// no filename.
    			setStatus(PlaylistStatus.SAVING);
    			Playlist playlist = lastPlaylist;
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(playlist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// cancellation is handled in onStartCommand
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// This runs on the main thread before the intent is queued, so a cancel takes effect
    		// at once instead of waiting behind the running intent; super still queues it, and
    		// onHandleIntent then ignores it.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Stopping the service also leads to onDestroy, which repeats the cancellation for
    			// any work still running.
    			stopSelf();
    		} 
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
    	return lastPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }

	/**
	 * The only preference key in use; setStatus writes it and getStatus reads it.
	 */
	static private final String STATUS_KEY = "STATUS";
	static private final String BROADCAST_PLAYLIST_SAVED = "com.obdarix.suaraburungkenari.Audioplayer_1583729164_3f5a1636be.PlaylistManager.broadcast.PLAYLIST_SAVED";

}
