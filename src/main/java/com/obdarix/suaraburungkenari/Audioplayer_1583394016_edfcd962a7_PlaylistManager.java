/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static status queries can read it from any context. The results go out
 * as local broadcasts whose actions all begin with getActionPrefix(). A loaded or expanded
 * playlist becomes the static current playlist, which a later EXPAND or SAVE request works from,
 * so those need a LOAD or expansion first. A CANCEL request is caught in onStartCommand, on the
 * main thread, and flags the loader, the expander and this service.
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

public class Audioplayer_1583394016_edfcd962a7_PlaylistManager extends IntentService
{
	private static final String BASE_NAME = "com.obdarix.suaraburungkenari.Audioplayer_1583394016_edfcd962a7.PlaylistManager";
	/**
	 * Extras use a shorter prefix than actions, so receivers must read them through these
	 * constants, not build keys from the action prefix.
	 */
	private static final String EXTRA_BASE_NAME = "com.obdarix.suaraburungkenari.PlaylistManager";
	private static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + ".extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = BASE_NAME + ".broadcast.ERROR";
	/**
	 * The preferences file shares its name with the action prefix; it holds only the STATUS key.
	 */
	private static final String PREF_NAME = BASE_NAME;
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms, one day; used only when a LOAD intent has no max-age
	 * extra, and loadIntent always supplies one.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 24*3600*1000;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller in the
	 * process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Receivers can match every broadcast of this service by testing for this prefix.
	 */
	public static String getActionPrefix() {
		return BASE_NAME + ".";
	}
	public Audioplayer_1583394016_edfcd962a7_PlaylistManager() {
		super("Audioplayer_1583394016_edfcd962a7_PlaylistManager");
	}
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request on the main thread and read by the LOAD and EXPAND branches on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Reads the persisted status rather than the instance field, so it works with no running
	 * service; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)){
				result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));	
			} 
		}
		return result;
	}
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status query made after this returns sees the
				// new value.
				editor.commit();
			}
		}
	}
	/**
	 * Keeps the in-memory status, used in broadcast extras, and the stored status the static
	 * queries read, in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * An EXPAND request can end with a save when its save-after-expanding extra is set, so
	 * EXPANDING counts here as well.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583394016_edfcd962a7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the freshness test in loadPlaylist, so a file loaded through
		// this intent is never treated as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
	 * failed. For a cancel without an exception the status stays LOADING; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the time spent reading the file does not add to its
				// age.
				long loadTimeStamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageOfLoadFileInMillis = loadTimeStamp - loader.timestamp;
					boolean isFresh = true;
					// Example: maxAgeMillis 86,400,000, load started at 200,000,000 and
					// loader.timestamp 100,000,000 give an age of 100,000,000, which is over the
					// limit, so the status is STALE and null is returned; a negative age, a file
					// timestamp after the load time, is stale too.
					if (maxAgeMillis > 0 && 
							(ageOfLoadFileInMillis < 0 || 
							ageOfLoadFileInMillis > maxAgeMillis))
					{
						isFresh = false;
						setStatus(PlaylistStatus.STALE);
					}
					if (isFresh) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before the LOADED broadcast
						// that onHandleIntent sends.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Local broadcasts reach only receivers registered in this process.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String aPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the in-memory status, so each caller must set the failure status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (aPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needs a Context, so it is set here rather than at construction; every broadcast helper
		// relies on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load, or a loader not in the SAVING state,
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && 
				(expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) { 
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename is checked, so isLoading reports true for the whole
				// request, even one that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after the load returns, so a cancelled request
					// ends as CANCELLED_LOADING whatever the load produced.
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on a successful,
								// uncancelled load.
								setCurrentPlaylist(loadedPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers the reason: STALE, NOT_FOUND,
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename is reported through the error broadcast, not
					// PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Kept so failure broadcasts can name the source playlist even after the
					// current playlist changes.
					final String expandedFrom = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = !("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					
					if (!cancelled) {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander takes the current playlist's id and name; the four
								// string-array resources supply the new tracks.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descs = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);
									// The expanded playlist keeps the source, artwork, author and
									// description of the playlist it came from.
									expander.source = playlist.source;
									expander.artwork = playlist.artwork;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expandedPlaylist = 
											expander.expand(files, titles, descs, types)
											.build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							// Order: status, AudioService, current playlist, broadcast, then the
							// optional save; a save moves the status on to SAVING and then SAVED
							// or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedFrom);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedFrom);
					}
					
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING
	 * with no write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
				filename != null &&
				!("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this save loader,
			// not the one used for loading.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try { 
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	// a cancel request is acted on at once instead of waiting in the work queue
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so this reaches work
		// that onHandleIntent is running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
