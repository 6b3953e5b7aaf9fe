/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a status with setStatus, both
 * in a volatile field and in private shared preferences, so the static readStatus, isLoading,
 * isSaving and isExpanding can check progress from other components. A load reads a file through a
 * PlaylistLoader and, if it is young enough, makes it the static current playlist. An expand
 * builds a new playlist from that current playlist plus four resource string arrays, and can save
 * it afterwards; a save writes the current playlist. A cancel request is acted on in
 * onStartCommand on the main thread, so it can reach a loader or expander that is already running
 * on the worker thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio250701_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key,
     * and also the base of the prefix returned by getActionPrefix.
     */
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev665279.app896739.Radio250701.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Request actions; LOAD, EXPAND and SAVE are handled on the worker thread, while CANCEL does
     * its work in onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.action.CANCEL";
    /**
     * Base for every outgoing broadcast action; .ERROR, .PLAYLIST_SAVED, .PLAYLIST_NOT_LOADED,
     * .PLAYLIST_LOADED or .PLAYLIST_EXPANDED is appended to it.
     */
    private static final String ACTION_PLAYLIST_MANAGER_BROADCAST = "com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.broadcast";

    private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app896739.PlaylistManager.extra.FILENAME";
    /**
     * When a load intent lacks this extra, onHandleIntent uses one day; a value of zero or less
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app896739.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev665279.app896739.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app896739.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource IDs of the string arrays an expand request reads; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app896739.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app896739.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app896739.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app896739.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app896739.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist stays available after this service instance stops; load and expand
     * replace it only on success, and setCurrentPlaylist lets other components set it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because these are written on the worker thread and read or changed on the main
     * thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; nothing in this class clears it.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, which runs before any request is handled, so every broadcast method can
     * rely on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status written; broadcasts take EXTRA_STATUS from here, so a
     * status must be set before the broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     *  Create a 'load playlist' intent.
     * @param context
     */
    static Intent loadIntent(Context context, String filename) {
        // The max age of 0 put below makes loadPlaylist accept the file whatever its timestamp, in
        // place of the one-day default.
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Radio250701_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Attempt to load playlist from file.
     * @param filename Name of Playlist file
     * @param maxAgeInMillis Maximum age of file that can be loaded.
     * @return The playlist loaded, or null if nothing loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        // Returns null when the file is stale, missing or unreadable, or when loading was
        // cancelled or failed. A cancelled load sets no status here, so the caller's LOADING
        // remains.
        Playlist playlist = null;
        // Collects the failure, if any, so that setStatus is called once after the try block.
        PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMillis = now - loader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms
                    // before now is STALE; a timestamp later than now gives a negative age, which
                    // is also STALE unless the limit is zero or less.
                    if (maxAgeInMillis <= 0L
                            || (ageInMillis >= 0L && ageInMillis <= maxAgeInMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A loader that reports cancelled without failing reaches neither branch, so
                    // no status is written.
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Return the status of the PlaylistManager by reading the Shared Preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned whenever the preferences hold no STATUS key.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            final String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException for a stored name that matches no
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    public static String getActionPrefix() {
        // Every broadcast action starts with this prefix, because
        // ACTION_PLAYLIST_MANAGER_BROADCAST extends the same string.
        return PLAYLIST_MANAGER + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist set here is the one a later save or expand request works on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
        // broadcast that carries the filename only when it is not null.
        if (playlist == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader for saving; onDestroy leaves that loader alone while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            // SAVED is written before the broadcast, so a receiver that calls readStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is written first, then the preferences, so both hold the same value once this
        // returns.
        status = newStatus;
        persistStatus(STATUS, newStatus);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST + ".ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status the caller set just before; each error path sets its error
        // status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String keyName, PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString(keyName, newStatus.name());
        // commit writes synchronously on the worker thread, so readStatus called after this
        // returns sees the new value.
        prefsEditor.commit();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public Radio250701_PlaylistManager() {
        // The name given to the worker thread.
        super("Radio250701_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; an unfinished load is switched to CANCEL mode,
        // and an unfinished expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests.
     *
     * @param intent the request, with its action and extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is written first, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals gives CANCELLED_LOADING, even when a
                    // playlist was returned, and the current playlist is then left unchanged.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // EXTRA_STATUS tells why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Held in a local, so a setCurrentPlaylist call during the expansion does not
                // change the source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourcePlaylistId = sourcePlaylist.id;
                // An ID of 0 names no resource, so getStringArray below would throw
                // Resources.NotFoundException for any array that was not supplied.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename passes this test; savePlaylist then
                // rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the source's id and title, and the lines below
                        // copy its other metadata.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] trackTypes = res.getStringArray(trackTypesId);
                            expander.description = sourcePlaylist.description;
                            expander.album = sourcePlaylist.album;
                            expander.artist = sourcePlaylist.artist;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.ownerClassName = sourcePlaylist.ownerClassName;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes precedence over the result, as it does for loading.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, before currentPlaylist is replaced
                    // with the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                    // The save runs after the EXPANDED broadcast, so receivers see that first and
                    // then a saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist writes SAVING again, or ERROR_SAVING if the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Radio250701_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while the worker may be busy; the flag
                // and the CANCEL mode are seen by the running load or expansion, which then ends
                // as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
