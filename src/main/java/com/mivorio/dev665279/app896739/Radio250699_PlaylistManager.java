/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist, expanding the
 * current one with tracks from string-array resources, saving it, and cancelling. onHandleIntent
 * dispatches each action, with loading in loadPlaylist and saving in savePlaylist. Each step
 * records a PlaylistStatus through setStatus, both in a field and in private SharedPreferences, so
 * other components can poll it with readStatus and the isLoading, isExpanding and isSaving
 * helpers. Outcomes go out as local broadcasts whose actions start with STATUS_BROADCAST_KEY. A
 * loaded or expanded playlist becomes the static current playlist, which the expand and save
 * actions then read. Cancel is handled in onStartCommand on the main thread.
 */
package com.mivorio.dev665279.app896739;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio250699_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app896739.PlaylistManager.extra.";
	
    /**
     * Name of the preferences file holding one "STATUS" entry, the name of a PlaylistStatus
     * constant; saveStatus writes it and readStatus reads it.
     */
    private static final String STATUS_PREFERENCES_KEY = "com.mivorio.dev665279.app896739.Radio250699.PlaylistManager";
	/**
	 * Every broadcast sent here uses this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	protected static final String STATUS_BROADCAST_KEY = ACTION_PREFIX + "broadcast.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile; the
     * error and not-loaded broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are kept in fields so onStartCommand and onDestroy, on the main
	 * thread, can stop work running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; LOAD checks it after loading and EXPAND before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; broadcastLoaded and broadcastExpanded set it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio250699_PlaylistManager() {
		super("Radio250699_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip its age check, so the saved playlist is accepted
	 * however old it is.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio250699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; a stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(STATUS_PREFERENCES_KEY, MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, since an expand can end with a save.
	 */
	static boolean isLoading(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Don't cancel saving
		if (status != PlaylistStatus.SAVING) {
			// Switching the mode to CANCEL is how the loader is asked to stop; the worker thread
			// then sees isCancelled.
			if (null != loader && (loader.isRunning() || loader.isPending())) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
			}
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename fails before any file access, and the error broadcast
			// carries ERROR_LOADING.
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over the result: a playlist that did load is still dropped as
			// CANCELLED_LOADING if the flag or either worker reports cancelled.
			if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (null == playlist) {
				// A null playlist means stale, not found, failed or cancelled; the status that
				// loadPlaylist set tells which, and it travels in EXTRA_STATUS.
				broadcastNotLoaded(filename);
			} else {
				broadcastLoaded(playlist, filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			final Playlist previousPlaylist = getCurrentPlaylist();
			if (null == previousPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured first so every error broadcast below can name the playlist that
			// was being expanded.
			final String previousId = previousPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a filename that is not empty; a missing filename passes
			// this test, but savePlaylist then reports ERROR_SAVING.
			final boolean doSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, previousPlaylist.id);
				return;
			} else {
				final Resources res = getResources();
				if (null != res) {
					expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
					if (null != expander) {
			        	final String[] filenames = res.getStringArray(filesResId);
			        	final String[] titles = res.getStringArray(titlesResId);
			        	final String[] descriptions = res.getStringArray(descriptionsResId);
			        	final String[] trackTypes = res.getStringArray(trackTypesResId);
			        	final Playlist.PlaylistExpander currentExpander = expander;
			        	// Playback state is carried over so the expanded playlist resumes with the
			        	// same track, position, shuffle and repeat settings, for the same screen.
			        	currentExpander.playMode = previousPlaylist.playMode;
			        	currentExpander.currentIndex = previousPlaylist.currentIndex;
			        	currentExpander.repeatMode = previousPlaylist.repeatMode;
			        	currentExpander.currentPosition = previousPlaylist.currentPosition;
			        	currentExpander.ownerClassName = previousPlaylist.ownerClassName;
						playlist = currentExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// This is checked after build, so a cancel that arrives during addTracks is reported
			// as CANCELLED_EXPANDING and not as success.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, previousId);
			} else if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, previousId);
			} else {
				// AudioService is told about the previous playlist before the broadcast replaces
				// the current playlist with the expanded one; the optional save runs last, on the
				// new playlist.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(previousPlaylist);
				broadcastExpanded(playlist);
				if (doSave) {
					savePlaylist(playlist, saveFilename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if none has been loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the running intent; the queued CANCEL later reaches onHandleIntent, which
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels any loader not busy
				// saving.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field, so while SAVING, onDestroy sees this loader and
		// leaves it to finish.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null != loader) {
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
	}
	
    /**
     * Returns the playlist only when the file loads and its timestamp is within maxAgeMillisecs;
     * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING
     * still set if the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
        	try {
        		// The time is taken before loading, so the time the load itself takes does not add
        		// to the age.
        		final long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (loader.isCancelled() || loader.hasFailed()) {
        			if (loader.hasFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        			return playlist;
        		}
        		final long age = now - loader.timestamp;
        		// With one day (86,400,000 ms) as the limit, a playlist saved two days ago has an
        		// age of 172,800,000 ms and is STALE. A timestamp in the future gives a negative
        		// age and is also STALE. A limit of 0 or less disables the check.
        		if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
        			setStatus(PlaylistStatus.STALE);
        		} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES_KEY, MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
    private void broadcastNotLoaded(String filename) {
    	final Intent intent = new Intent();
 		intent.setAction(Radio250699_PlaylistManager.STATUS_BROADCAST_KEY + "PLAYLIST_NOT_LOADED");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio250699_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Radio250699_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }
    
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
 		intent.setAction(Radio250699_PlaylistManager.STATUS_BROADCAST_KEY + "PLAYLIST_SAVED");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio250699_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
    private void broadcastLoaded(Playlist playlist, String filename) {
 		final Intent intent = new Intent();
 		intent.setAction(Radio250699_PlaylistManager.STATUS_BROADCAST_KEY + "PLAYLIST_LOADED");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		// The playlist becomes current before the broadcast is sent, so receivers that call
 		// getCurrentPlaylist get this playlist.
 		setCurrentPlaylist(playlist);
 		intent.putExtra(Radio250699_PlaylistManager.EXTRA_FILENAME, filename);
 		intent.putExtra(Radio250699_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
 		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
    	final Intent intent = new Intent();
 		intent.setAction(Radio250699_PlaylistManager.STATUS_BROADCAST_KEY + "PLAYLIST_EXPANDED");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		setCurrentPlaylist(playlist);
 		intent.putExtra(Radio250699_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
 		broadcastManager.sendBroadcast(intent);
    }
    
	/**
	 * The filename and id extras are added only when not null, so receivers must check that they
	 * are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
 		intent.setAction(Radio250699_PlaylistManager.STATUS_BROADCAST_KEY + "ERROR");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio250699_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) {
	 		intent.putExtra(Radio250699_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
	 		intent.putExtra(Radio250699_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
