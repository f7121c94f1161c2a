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
 * This {@link android.app.IntentService} loads, expands and saves a playlist in a background thread.
 * It sends broadcasts when the playlist loads successfully or unsuccessfully.
 * In a successful load, it also broadcasts the filename and playlist ID of the playlist.
 * The Activity that receives these broadcasts can then get an instance of the playlist by calling {@link #getCurrentPlaylist()}.
 */
public class Audioplayer_1583745979_ab16f93b36_PlaylistManager extends IntentService {
	/**
	 * Action to load a playlist from a file in a background thread. Pass the filename.
	 */
	private static final String ACTION_LOAD = "com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager.action.LOAD";
	
	/**
	 * Action to create a playlist from resources in a background thread.
	 * Pass the resource IDs of four string arrays containing the play list's tracks,
	 * their titles, their descriptions and their track types, and a boolean to specify whether to save the playlist after
	 * it's created.
	 */
	private static final String ACTION_EXPAND = "com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager.action.EXPAND";
	
	/**
	 * Action to save the current playlist.
	 * Pass the filename to which to save it.
	 */
	private static final String ACTION_SAVE = "com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel loading or expanding of the playlist.
	 */
	private static final String ACTION_CANCEL = "com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager.action.CANCEL";
	
    /**
     * Every broadcast action this service sends is this prefix followed by "broadcast." and a
     * name, such as PLAYLIST_LOADED or ERROR.
     */
    public static String getActionPrefix() {
        return "com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager.";
    }
	
	/**
	 * Returns <code>true</code> if the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns <code>true</code> if the playlist is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns <code>true</code> if the playlist is currently saving or expanding.
	 * NB: Since expanding may be followed by saving, this will return true when expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The current status of the PlaylistManager.
	 * The status is also stored as a string in the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
	 * Nothing in this class clears it, so once set, every later load or expand in this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Saves the status to this service's preferences.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		// Same file and key that the static getStatus reads, so other components can query the
		// status without this instance.
		SharedPreferences settings = getSharedPreferences("com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager", MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Saves the new status string to this service's preferences and to the status field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Static so that receivers of the broadcasts can fetch the playlist through
	 * getCurrentPlaylist; it outlives this service instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on the worker thread, and cancelled from the main thread in onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left to finish its write; otherwise a loader
		// still loading or saving is marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Creates an IntentService that loads, saves, and creates playlists in a separate worker thread.
	 */
	public Audioplayer_1583745979_ab16f93b36_PlaylistManager() {
		super("Audioplayer_1583745979_ab16f93b36_PlaylistManager");
	}

	/**
	 * Runs on the worker thread, one intent at a time. Each action sets its status before
	 * broadcasting. Each outcome sends one broadcast, except an expand with saving, which adds a
	 * save broadcast. A null intent or a cancel intent does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME");
                // default maximum age is one day
                long maxAgeMillis = intent.getLongExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;							
				// An absent or empty filename fails at once with ERROR_LOADING, and no read is
				// attempted.
				if(filename != null && !"".equals(filename)) {
				    playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else { // error
                    setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
				    return;
				}				
				// Checked after loading because a cancel request can arrive while loadPlaylist
				// blocks.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
                if(playlist != null) {
    				if(playlist != null) {
			            Intent i = new Intent();
			            i.setAction("com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            i.addCategory(Intent.CATEGORY_DEFAULT);
			            
    					// Set before the broadcast is sent, so a receiver calling
    					// getCurrentPlaylist already finds the new playlist.
    					currentPlaylist = playlist;
    						
			    		i.putExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME", filename);
		    			i.putExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    				broadcastManager.sendBroadcast(i);
                    }
				}
				else {
				    Intent i = new Intent();
				    i.setAction("com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    i.addCategory(Intent.CATEGORY_DEFAULT);
				    // Carries the reason set in loadPlaylist, such as NOT_FOUND, STALE or
				    // ERROR_LOADING.
				    i.putExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.STATUS", status.name());
				    i.putExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);								
				}
			}

			else if(ACTION_EXPAND.equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the playlist already loaded. With none loaded, the action
				// ends with ERROR_EXPANDING and an error broadcast with no filename or ID.
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					Playlist expandedPlaylist = null;
					// Kept so that error broadcasts name the playlist that was being expanded.
					String playlistId = playlist.id;
					
					// get resources
					int filesResId = intent.getIntExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);				
					String filename = intent.getStringExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off here; a null one leaves the flag as
					// passed, and savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
										
					// if cancelled while loading playlist
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// expand the playlist
					else {
						String[] files = null, titles = null, descriptions = null, trackTypes = null;
						Resources r = this.getResources();
						if(r != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								// Each ID must name a string array resource; a missing extra
								// leaves 0, for which getStringArray throws
								// Resources.NotFoundException.
								files = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								descriptions = r.getStringArray(descriptionsResId);
								trackTypes = r.getStringArray(trackTypesResId);
								// copy the remaining fields of the current playlist to the expander
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}

						}
					}			

					// A cancel can reach the expander during addTracks. That case is reported as
					// cancelled even if a playlist was built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
						broadcastError(null, playlistId);
						return;
					}

					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);					
						if(expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers read the expanded
							// playlist rather than the one it was built from.
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving comes after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if(saveAfterExpanding) {
						    savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			try {
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader == null) return;
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Read from the field at send time, so every caller sets the error status before calling
		// this.
		i.putExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) i.putExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) i.putExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.PLAYLIST_ID", playlistId);				
		broadcastManager.sendBroadcast(i);			
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
		    try {
		        // Current time, taken before reading; the playlist's age is measured against it.
		        long now = System.currentTimeMillis();
		        loader.load(this, filename);
		        
                // A cancelled read returns null without changing the status, a failed one sets
                // ERROR_LOADING; the broadcast is left to the caller.
                if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if(loader.isCancelled() || loader.hasFailed()) return null;
		        
                long age = now - loader.timestamp;
                // A limit of 0 or less skips the age check. The load default is 86400000 ms = 24 ×
                // 60 × 60 × 1000, one day. A file stamped 2 hours ago has age 7,200,000 and is
                // fresh; a timestamp in the future gives a negative age and counts as stale.
                if(maxAgeMillis > 0) {
                    if(age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                
                Playlist playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                
                return playlist;
		            
		    } catch (FileNotFoundException e) {
	            // FileNotFoundException is an IOException, so its catch must stay ahead of the
	            // general one.
	            setStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch (IOException e) {
		        e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns the current playlist if it's loaded already, otherwise returns null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the status stored in the preferences, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences("com.obdarix.suaraburungkenari.Audioplayer_1583745979_ab16f93b36.PlaylistManager", MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent works through intents one by
		// one, so a cancel has to act here; queued behind the running job it would arrive too
		// late.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for it, so it does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Creates an intent that loads the playlist in the background without an age limit.
	 * @param filename The name of the file containing the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =	new Intent(ACTION_LOAD, null, context, Audioplayer_1583745979_ab16f93b36_PlaylistManager.class);
		intent.putExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.FILENAME", filename);
		// 0 disables the age check in loadPlaylist, so a saved playlist is accepted however old it
		// is.
		intent.putExtra("com.obdarix.suaraburungkenari.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

}
