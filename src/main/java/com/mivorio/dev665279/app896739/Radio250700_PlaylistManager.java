/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome as a local broadcast. A load reads a named file through a loader, applies an age
 * limit, and stores the result in the static current playlist. An expand reads that current
 * playlist, builds a larger one from four string-array resources, replaces the current playlist
 * with it, and can then save it. A save writes the current playlist out. Every step records a
 * status in shared preferences, so other components can query it through the static helpers. A
 * cancel request sets a flag and tells any active loader or expander to stop.
 */
package com.mivorio.dev665279.app896739;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, each queued intent reaches onHandleIntent on a single worker thread, so
 * load, expand and save requests never overlap one another.
 */
public class Radio250700_PlaylistManager extends IntentService {

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Only this class uses these two actions: the cancel action is caught in onStartCommand, and
     * the save action is handled in onHandleIntent.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Extras use a prefix without the activity name.
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app896739.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app896739.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app896739.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app896739.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A filename that is null or empty makes a load fail with ERROR_LOADING, and makes a save
     * after expanding be skipped.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev665279.app896739.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev665279.app896739.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app896739.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Zero or a negative value turns the age check off, and a missing extra means one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app896739.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app896739.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast goes out through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers inside this app get them.
     */
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The status is kept in this preferences file, not only in the field, so the static is…
     * helpers can read it without a reference to the running service.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev665279.app896739.Radio250700.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * The worker thread writes this field, and onDestroy reads it on the main thread, so it is
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The main thread reaches loader, expander and cancelled through onStartCommand and onDestroy
     * while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The load, expand and save paths share this static field, and setCurrentPlaylist lets callers
     * replace it; an expand works only after something has set it.
     */
    private static Playlist currentPlaylist;

    /**
     * The age extra is set to 0L, so loadPlaylist skips the staleness check and takes the file
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio250700_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist, or null. On null the status shows why: STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader was cancelled and did not fail, the status stays unchanged, and
     * onHandleIntent then reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the time the load takes does not count
                // toward the file's age.
                long nowMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMilliSecs = nowMilliSecs - loader.timestamp;
                    if (maxAgeMilliSecs > 0) {
                        // A timestamp in the future, giving a negative age, also counts as stale.
                        // For example, with a one-day limit of 86,400,000 ms and a timestamp
                        // 90,000,000 ms old, the age is over the limit, so the status becomes
                        // STALE and null is returned.
                        if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the new playlist here, before onHandleIntent sets
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    /**
     * A null playlist, or a null or empty filename, is refused with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, and a saved or
     * error broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field. While the status is SAVING, onDestroy leaves this
            // loader alone so that a save is not cut off.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    public Radio250700_PlaylistManager() {
        super("Radio250700_PlaylistManager");
    }

    /**
     * Each status change is written to shared preferences at once, so readStatus from another
     * component sees the newest step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * Receivers can tell which step failed from EXTRA_STATUS, which holds the current status name.
     * The filename and playlist id are added only when they are not null.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This also returns true while expanding, since an expand also produces a new playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the preferences are missing or have no status key. A stored name
     * must match a PlaylistStatus constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFS_STATUS)) {
                String statusName = sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes the change synchronously, so the status is on disk before the
                // worker goes on to its next step.
                editor.commit();
            }
        }
    }

    /**
     * The constant initialisers above call this static method, so it must not depend on instance
     * state.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Radio250700_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcast helpers need it; onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel may arrive during the load. It is seen through the flag or through
                    // the loader's own state, and it takes priority even if a playlist was
                    // returned.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast goes out, so a receiver that
						// calls getCurrentPlaylist sees the new playlist.
						Radio250700_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
                	}
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = Radio250700_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing ids default to 0, which is not a valid resource, so getStringArray
                    // would throw. Callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename always turns the save off. A null filename keeps whatever
                    // flag was sent, and savePlaylist then refuses it with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before the expand started makes it return at once,
                    // with no expander built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is given the current playlist's id and title, and then
                            // its owner, description, artist and artwork, so the built playlist
                            // keeps the same identity with the tracks added.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.description = playlist.description;
                                expander.artist = playlist.artist;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }

                    // A cancel made while the tracks were being added takes priority over a built
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// The expanded playlist takes the place of the current one before the
        					// broadcast, so a later save or expand works on it.
        					Radio250700_PlaylistManager.currentPlaylist = expandedPlaylist;
        					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        					broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the expanded broadcast, so receivers hear of the
                        // expansion before the saved or error broadcast from savePlaylist.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever is current at the time the intent is handled, which may be
                // the result of an earlier expand.
                savePlaylist(Radio250700_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // On destroy, any loader still running or pending is switched to CANCEL mode, unless a
        // save is in progress. Any active expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
        // queued work. The volatile flag and the loader and expander calls let the worker see it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
            if (loader != null) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
