/*
 * Runs an Android service that keeps one in-memory AudioCacheMap for the current cache file and
 * drives separate loader, saver, downloader and updater services through intents. Their local
 * broadcasts come back through four receivers, which update item states and re-announce events
 * under this service's own BROADCAST_* actions. The static cacheMaps registry hands maps between
 * these steps by filename, and savingFile and loadingFile stop a second save or load of the same
 * name while one is running. Each download() call holds the foreground notification through
 * activeCount. decrementActive saves pending changes and drops the notification once the count
 * reaches zero.
 */
package com.mivorio.dev665279.app896739;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheService method below works on currentMap and returns an empty or false default once
 * onDestroy has set currentMap to null, so callers can keep using a bound reference after the
 * service is destroyed.
 */
public class AudioCacheService extends Service implements CacheService {
    /**
     * The size given to every AudioCacheMap this class constructs: the field initializer,
     * setCurrentFile when no map is registered, and onCreate.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Preferences file shared by markNotFound, which writes PREFS_NOTFOUND_PREFIX plus a cache
     * file name, and loadIfNotNotFound, which reads the same key back.
     */
    private static final String PREFS = "AudioCacheService";
    private static final String PREFS_NOTFOUND_PREFIX = "notfound_";

    /**
     * Actions compared in onStartCommand. ACTION_START only gets the service running, and
     * ACTION_SET_ITEM is accepted but does nothing.
     */
    private static final String ACTION_START = "com.mivorio.dev665279.app896739.AudioCache.action.START";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev665279.app896739.AudioCache.action.DOWNLOAD";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev665279.app896739.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev665279.app896739.AudioCache.action.SET_ITEM";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev665279.app896739.AudioCache.action.LOAD_CACHE";

    private static final String ACTION_DELETE = "com.mivorio.dev665279.app896739.AudioCache.action.DELETE";

    /**
     * Actions this service sends through broadcastManager, each with CATEGORY_DEFAULT added.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev665279.app896739.AudioCache.broadcast.ERROR";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev665279.app896739.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev665279.app896739.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.mivorio.dev665279.app896739.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DELETED = "com.mivorio.dev665279.app896739.AudioCache.broadcast.DELETED";
    static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev665279.app896739.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev665279.app896739.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_LOADED = "com.mivorio.dev665279.app896739.AudioCache.broadcast.LOADED";
    static final String BROADCAST_SAVED = "com.mivorio.dev665279.app896739.AudioCache.broadcast.SAVED";

    /**
     * Several of these keys are used in both directions: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME
     * and AUTOPLAY are put on requests to FileDownloader and read back from its broadcasts.
     */
    static final String EXTRA_FROM_URI = "com.mivorio.dev665279.app896739.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev665279.app896739.extra.TO_PATH";
    static final String EXTRA_FILE = "com.mivorio.dev665279.app896739.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev665279.app896739.extra.ERROR_MESSAGE";
    static final String EXTRA_FILENAME = "com.mivorio.dev665279.app896739.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev665279.app896739.extra.STATUS";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev665279.app896739.extra.OVERWRITE";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev665279.app896739.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PATH = "com.mivorio.dev665279.app896739.extra.PATH";
    private static final String EXTRA_KEY = "com.mivorio.dev665279.app896739.extra.KEY";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev665279.app896739.extra.MERGE_AND_DELETE";

    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev665279.app896739.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev665279.app896739.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev665279.app896739.extra.ONLY_IF_CHANGED";

    /**
     * Name of the cache file that currentMap belongs to. An empty value means no file has been
     * chosen yet, which switchCache treats as a request to merge.
     */
    private String currentFile = "";
    /**
     * Read by the saver receiver, which starts a loader for it after any save outcome and then
     * clears it. startLoader also clears it when loading the same name.
     */
    private String pendingFile = "";
    /**
     * Name whose save is in flight. startSaver refuses that same name again, and only broadcasts
     * naming it are acted on. It is null until onCreate sets it to an empty value.
     */
    private String savingFile;
    /**
     * Name whose non-merging load is in flight. startLoader refuses that name again until a
     * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast for it clears the value.
     */
    private String loadingFile;

    /**
     * When set, it gets each item state change after mapListener has sent the STATUS_CHANGE
     * broadcast.
     */
    private StatusListener listener;

    /**
     * Static, so the maps outlive any single service instance. It is created lazily as a
     * ConcurrentHashMap on the first putCacheMap, and the saver request carries only a filename
     * that is looked up here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock milliseconds. A change stamped at 1000 after a save stamped at 900 makes
     * hasPendingChanges true. A SAVED broadcast at 1100 makes it false again until the next
     * change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Keys whose download this service started or saw reported as DOWNLOADING. It is set to null
     * rather than left empty, so isPendingDownload only needs its null check.
     */
    private Set<String> pendingDownloads;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of foreground requests still open. download() raises it once per call that passes the
     * pending check, and decrementActive lowers it and clamps it at zero.
     */
    private int activeCount;

    LocalBroadcastManager broadcastManager;

    /**
     * Every call posts under the same notification id, so repeated downloads update one
     * notification instead of stacking them.
     */
    private void startForegroundNotification(Notification notification) {
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands a finished download to AudioCacheUpdater when the download was made for a cache file
     * other than currentFile. All three strings must be non-empty, or nothing is started.
     */
    private void startUpdaterService(String audioCacheFile, String key, String path, Intent intent) {
        if (audioCacheFile != null && !audioCacheFile.isEmpty()
                && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.mivorio.dev665279.app896739.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            // The downloader broadcast's extras are copied first, so the three puts below win over
            // any extras with the same names, and autoplay extras ride along to the updater.
            if (intent != null)
                updateIntent.putExtras(intent.getExtras());

            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFile);
            updateIntent.putExtra(EXTRA_KEY, key);
            updateIntent.putExtra(EXTRA_PATH, path);

            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when no map has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);

        return null;
    }

    /**
     * Static, so it can take any Context. The flag makes loadIfNotNotFound skip this file from
     * then on, and apply() writes the preference asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    PREFS, MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Attached to every map this service constructs or adopts. It turns the map's own delete
     * results into DELETED broadcasts or into ERROR broadcasts with a message naming the path.
     */
    private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built when the instance is constructed, before onCreate, which attaches mapListener to it.
     * broadcastManager is only set in onCreate, so nothing should broadcast before then.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapCallback);

    void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, unlike broadcastErrorMessage, which names the
     * key and the error text.
     */
    void broadcastError() {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, key);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this instance. Because onUnbind returns true,
        // the system calls onRebind for later binds.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Stamps lastChangeTime, so the next saveCurrentCache or ONLY_IF_CHANGED save sees pending
     * changes. It then broadcasts the state by its enum name and forwards the change to listener.
     */
    private StatusListener mapListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);

            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Handles results from AudioCacheUpdater for downloads that belonged to a cache file other
     * than currentFile. SAVED re-announces the download, and all three outcomes release the
     * foreground hold when the key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev665279.app896739.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);

                    final boolean autoPlay = intent.getBooleanExtra(
                            EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent fires before DOWNLOADED is broadcast. A cancelled
                    // PendingIntent is ignored, so the rest of the handling still runs.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED, but only a pending key lowers
                    // activeCount. A key already released by FileDownloaderReceiver is not counted
                    // twice.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);

                        broadcastDownloaded(key, path);

                        decrementActive();

                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev665279.app896739.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementActive();
                    }
                }
            } else if ("com.mivorio.dev665279.app896739.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader broadcasts. Each action is applied only when the download named
     * currentFile as its cache file, or when currentMap already holds the key, so downloads for
     * other caches leave this map alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A null cache file name counts as not current.
            final boolean isCurrentCache = (audioCacheFileName != null &&
                    audioCacheFileName.equals(currentFile));

            // handle downloading broadcast
            if ("com.mivorio.dev665279.app896739.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // Marks the key pending even if download() did not start it, so a later
                    // DOWNLOADED, CANCELLED or ERROR can release it.
                    if (isCurrentCache || currentMap.contains(key)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        currentMap.setState(key, CacheItem.CacheState.DOWNLOADING);

                        addPendingDownload(key);

                        broadcastDownloading(key, path);
                    }
                }
            }

            // handle downloaded broadcast
            if ("com.mivorio.dev665279.app896739.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentMap.contains(key)) {

                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The flag is set before the state, so status listeners that read the item
                        // when DOWNLOADED arrives see it marked.
                        currentMap.setFlag(key, true);
                        currentMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoPlay = intent.getBooleanExtra(
                                EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Current-cache downloads always lower activeCount. For example, a
                        // download started while file "a" was current finishes after a switch to
                        // "b": isCurrentCache is false, so it lowers the count only if the key is
                        // still pending.
                        boolean decrement = isCurrentCache;

                        if (!isCurrentCache && isPendingDownload(key))
                            decrement = true;

                        removePendingDownload(key);

                        broadcastDownloaded(key, path);

                        if (decrement)
                            decrementActive();
                    }

                    // Runs even when currentMap lacks the key, so the other cache file still
                    // records the download. Because the pending key was removed above when the map
                    // held it, the updater's SAVED broadcast will not lower the count again.
                    if (!isCurrentCache) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        startUpdaterService(audioCacheFileName, key, path, intent);
                    }
                }
            }

            // handle progress broadcast
            if ("com.mivorio.dev665279.app896739.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentMap.contains(key)) {
                        // Missing extras read as 0. The long byte counts are cast to int for
                        // setProgress, so values above Integer.MAX_VALUE do not fit.
                        final long currentValue = intent.getLongExtra(
                                "com.mivorio.dev665279.app896739.extra.PROGRESS_BYTES", 0);
                        final long maxValue = intent.getLongExtra("com.mivorio.dev665279.app896739.extra.TOTAL_BYTES", 0);
                        final String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                        String fileName = "";

                        if (filePath != null)
                            fileName = getFileName(filePath);

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)maxValue, (int)currentValue, false)
                                .build();

                        // Uses the foreground notification's id, so progress replaces the
                        // foreground notification's content rather than adding a second one. The
                        // shared builder keeps this content text for later builds.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // handle cancelled broadcast
            if ("com.mivorio.dev665279.app896739.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Unlike DOWNLOADED, the pending key is only removed on the branch that also
                // lowers activeCount.
                final String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentMap.contains(key)) {

                        currentMap.setState(key, CacheItem.CacheState.CANCELLED);

                        boolean decrement = isCurrentCache;

                        if (!decrement && isPendingDownload(key))
                            decrement = true;

                        if (decrement) {
                            removePendingDownload(key);
                            decrementActive();
                        }
                    }
                }
            }

            // handle error broadcast
            if ("com.mivorio.dev665279.app896739.FileDownloader.broadcast.ERROR".equals(action)) {
                // A non-empty downloader message is forwarded with the key. Otherwise the generic
                // broadcastError is sent, which carries an empty EXTRA_FILE.
                final String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentMap.contains(key)) {

                        currentMap.setState(key, CacheItem.CacheState.ERROR);

                        final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();

                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, key);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);

                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean decrement = isCurrentCache;

                        if (!decrement && isPendingDownload(key))
                            decrement = true;

                        if (decrement) {
                            removePendingDownload(key);
                            decrementActive();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'.
     * "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", "song.mp3" comes back whole,
     * and "dir/" gives an empty name.
     */
    static String getFileName(String path) {
        if (path == null)
            return "";

        int idx = path.lastIndexOf('/');
        if (idx < 0)
            idx = path.lastIndexOf('\\');

        if (idx >= 0)
            return path.substring(idx + 1);
        else
            return path;
    }

    void broadcastDownloading(String key, String filePath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused for both the foreground notification and the progress updates. The
     * "audio_cache" channel id matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Removing an absent key is harmless, and the set is dropped once its last key goes.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);

            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * With two downloads running, the count is 2. The first to finish leaves 1 and does nothing
     * more. The second reaches 0, starts a save if there are changes, and stopForeground(true)
     * also removes the notification.
     */
    private void decrementActive() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;

            saveCurrentCache();

            stopForeground(true);
        }
    }

    /**
     * Saves currentMap under the given name whether or not anything changed. startSaver still
     * refuses a name already being saved.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves only when a status change or load is newer than the last confirmed save.
     */
    private void saveCurrentCache() {

        if (hasPendingChanges()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * The map is registered in cacheMaps under the filename before the saver starts, because the
     * saver request carries only the name. While "a" is being saved, a request for "b" replaces
     * savingFile, and the later outcome for "a" is then ignored by the saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFile)) {

            Intent saver = new Intent(this, AudioCacheSaver.class);

            putCacheMap(filename, map);
            saver.putExtra(EXTRA_FILENAME, filename);

            savingFile = filename;

            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * ArraySet keeps one entry per key, so a DOWNLOADING broadcast for a key that download()
     * already added changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * With no map registered under the name, a fresh map is made current, registered and filled by
     * a loader. In that case mergeFirst has no effect and the previous map is dropped here. The
     * LOADED handler later calls back with mergeFirst and adopts whatever map is then registered.
     */
    private void setCurrentFile(String filename, boolean mergeFirst) {
        final AudioCacheMap cache = getCacheMap(filename);

        if (cache == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
            currentMap.statusListener = mapListener;

            putCacheMap(filename, currentMap);

            startLoader(filename);

        } else {
            // Listeners are reattached because a map taken from the static registry may still
            // carry those of another service instance, or none after onDestroy cleared them.
            cache.deleteListener = mapCallback;
            cache.statusListener = mapListener;

            // Merging is skipped when the registered map is already currentMap, which is the case
            // when the loader filled the map this method registered.
            if (mergeFirst && currentMap != null) {
                if (cache != currentMap)
                    cache.mergeFrom(currentMap);
            }

            currentMap = cache;
        }

        currentFile = filename;
    }

    /**
     * Absorbs another cache file into the current one. The loaded map takes in currentMap's items
     * and becomes current under currentFile. The other file is then deleted, flagged not found and
     * dropped from the registry. Returns false, changing nothing, for an empty name, the current
     * name, or a name with no registered map.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            final AudioCacheMap map = getCacheMap(filename);

            if (map != null) {
                map.deleteListener = mapCallback;
                map.statusListener = mapListener;

                if (map != currentMap) {
                    if (currentMap != null)
                        map.mergeFrom(currentMap);
                }

                currentMap = map;
                // Registers the merged map under currentFile, so the next save of the current file
                // writes the combined contents.
                putCacheMap(currentFile, currentMap);

                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();

                if (file.exists()) {
                    // the merged file is removed; the result is ignored
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {

                        }
                    });
                    task.execute(path);
                }

                // Flags the merged file so loadIfNotNotFound will not load it again, even if the
                // asynchronous delete above fails.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 &&
                        cacheMaps != null)
                    cacheMaps.remove(filename);

                return true;
            }
        }

        return false;
    }

    /**
     * Handles AudioCacheLoader results. Loads marked with MERGE_AND_DELETE come from
     * loadIfNotNotFound and are not tracked by loadingFile. Other loads are applied only while
     * their file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // handle loaded broadcast
            if ("com.mivorio.dev665279.app896739.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                    // lastChangeTime is stamped so the merged contents count as unsaved, and
                    // LOADED is announced only when mergeCache actually merged.
                    if (merge) {
                        boolean broadcast = mergeCache(filename);
                        if (broadcast) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }

                    } else {
                        // A load that finishes after switchCache has moved to another file is not
                        // adopted.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingFile))
                                pendingFile = "";

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // loadingFile is cleared only on this branch, when the loaded file is
                            // still current.
                            loadingFile = "";
                        }
                    }
                }
            }

            // handle cancelled broadcast
            if ("com.mivorio.dev665279.app896739.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only the load this service is tracking is reported.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            }

            // handle not found broadcast
            if ("com.mivorio.dev665279.app896739.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // A merge source that does not exist is flagged, so loadIfNotNotFound stops
                // requesting it. No error is broadcast for it.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }

            // handle error broadcast
            if ("com.mivorio.dev665279.app896739.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are dropped without a broadcast. Only the tracked plain
                // load reports one.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the save named in savingFile. Every outcome clears
     * savingFile and then starts any pending load, so a load waiting on the save is never left
     * stranded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // handle saved broadcast
            if ("com.mivorio.dev665279.app896739.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    // This stamp is what makes hasPendingChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }
            }

            // handle cancelled broadcast
            if ("com.mivorio.dev665279.app896739.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }
            }

            // handle error broadcast
            if ("com.mivorio.dev665279.app896739.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }
            }
        }
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * loadingFile is set before the service starts, so a second request for the same name is
     * refused until a loader broadcast clears it. A plain startService is used here, not a
     * foreground start.
     */
    final void startLoader(String filename) {

        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);

            loader.putExtra(EXTRA_FILENAME, filename);

            loadingFile = filename;

            startService(loader);

            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * broadcastManager is set first because mapListener and every broadcast helper use it. Each
     * receiver is registered only when not already held, so a repeated onCreate on the same
     * instance does not register twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist on Android O and later before the "audio_cache" notification can
        // be posted. It stays silent, hidden on the lock screen and without a badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for the notification
            final NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Guards against currentMap being null or the shared EMPTY map, so this instance always
        // starts with a map of its own.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapCallback);

        currentMap.statusListener = mapListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app896739.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665279.app896739.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev665279.app896739.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev665279.app896739.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app896739.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app896739.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev665279.app896739.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app896739.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, filter);

            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app896739.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev665279.app896739.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev665279.app896739.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app896739.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, filter);

            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app896739.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev665279.app896739.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app896739.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first so no broadcast reaches a destroyed instance. The final
     * save's outcome is therefore not observed here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The map stays in the static cacheMaps registry, so the saver can still find it after
        // this instance is gone.
        saveCurrentCache();

        // Detaching the listeners stops a map held by the static registry from calling back into
        // this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Any action other than ACTION_START is dispatched on its name. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFile when no filename is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) &&
                        currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

                // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the
                // last confirmed save. Without it, the save always runs.
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges())
                    saveCache(filename);

            } else if (action.equals(ACTION_LOAD_CACHE)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename == null || filename.length() == 0) &&
                        currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

                startLoader(filename);

            } else if (action.equals(ACTION_SET_ITEM)) {
                // ignored

            } else if (action.equals(ACTION_DOWNLOAD)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                final PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                download(key, overwrite, autoPlay, autoPlayIntent);

            } else if (action.equals(ACTION_DELETE)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);

                deleteCache(key);
            }
        }

        // START_NOT_STICKY means the system will not recreate the service to redeliver a command
        // if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * This setter and the next three do nothing once onDestroy has cleared currentMap.
     */
    @Override
    public void setItemProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    @Override
    public void setItemProgressStatus(String key, int progress, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setProgressState(key, progress, state);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    @Override
    public void setItemFlag(String key, boolean value) {
        if (currentMap != null) {
            currentMap.setFlag(key, value);
        }
    }

    @Override
    public String getCacheDirectory() {
        String result = "";

        if (currentMap != null) {
            result = currentMap.getDirectory();
        }

        return result;
    }

    /**
     * Switching to the current name does nothing, and an empty name is ignored. With a named
     * current file, its map is registered and saved under the old name before the switch, which
     * does not merge.
     */
    @Override
    public void switchCache(String file) {
        if (file.length() > 0) {
            if (currentMap != null) {
                if (file.equals(currentFile))
                    return;

                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, currentMap);

                    saveCache(currentFile);

                } else {
                    // When no file was current yet, the unnamed map is merged into the target only
                    // if the target already has a registered map. Otherwise setCurrentFile
                    // replaces it with a fresh one.
                    setCurrentFile(file, true);

                    return;
                }
            }

            setCurrentFile(file, false);
        }
    }

    /**
     * Starts a merge-and-delete load of another cache file. Its result goes through the loader
     * receiver's merge branch into mergeCache. The loadingFile guard is bypassed, so repeated
     * calls can start repeated loads.
     */
    @Override
    public void loadIfNotNotFound(String filename) {
        if (filename.length() > 0) {
            // True when the file was previously marked not found. For example, a file "a" is
            // checked under the key "notfound_a".
            boolean markedNotFound = false;

            final SharedPreferences prefs = getSharedPreferences(
                    PREFS, MODE_PRIVATE);

            if (prefs != null)
                markedNotFound = prefs.getBoolean(PREFS_NOTFOUND_PREFIX + filename, false);

            if (!markedNotFound && !filename.equals(currentFile)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);

                loader.putExtra(EXTRA_FILENAME, filename);
                loader.putExtra(EXTRA_MERGE_AND_DELETE, true);

                startService(loader);
            }
        }
    }

    /**
     * Returns true when a request was sent, the key is already pending, or the file is already
     * cached. Returns false when no download could start.
     */
    @Override
    public boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(key))
            return true;

        // The notification is raised before the cache and network checks, so every call that gets
        // past the pending check adds one to activeCount; the calls that start no download take it
        // back.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (currentMap != null && key != null && key.length() > 0) {
            // An item marked cached whose file is missing on disk falls through and is downloaded
            // again.
            if (!overwrite && currentMap.isCached(key)) {
                String path = currentMap.getPath(key);

                File file = new File(path);
                if (file.exists()) {
                    currentMap.setState(key, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(key, path);
                    decrementActive();

                    return true;
                }
            }

            if (NetworkUtils.isConnected()) {
                currentMap.setState(key, CacheItem.CacheState.QUEUED);

                File dir = new File(currentMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();

                // The temp path is stored on the item before getPath is read for TO_PATH below, so
                // TO_PATH reflects the path after this update.
                String filePath = currentMap.getTempPath(key);
                currentMap.setFilePath(key, filePath);

                Intent download = new Intent(this, FileDownloader.class);

                download.putExtra(EXTRA_FROM_URI, key);
                download.putExtra(EXTRA_TO_PATH, currentMap.getPath(key));
                download.putExtra("com.mivorio.dev665279.app896739.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The downloader echoes this name back, and FileDownloaderReceiver compares it
                // with currentFile to decide which cache the result belongs to.
                download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                download.putExtra("com.mivorio.dev665279.app896739.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null)
                    download.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);

                // The downloader is always told not to overwrite, even when the caller passed
                // overwrite. The caller's flag only skips the already-cached check above.
                download.putExtra(EXTRA_OVERWRITE, false);

                // don't allow these mime types
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                download.putStringArrayListExtra("com.mivorio.dev665279.app896739.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(download);

                addPendingDownload(key);

                return true;
            }
        }

        // Reached when the key is empty, there is no map, or there is no connection.
        decrementActive();
        return false;
    }

    @Override
    public boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * sets the state and releases the foreground hold in FileDownloaderReceiver.
     */
    @Override
    public void cancelDownload(String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {

                Intent intent = new Intent("com.mivorio.dev665279.app896739.FileDownloader.action.CANCEL", null,
                        getApplicationContext(),
                        FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.mivorio.dev665279.app896739.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);

                // send the intent
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no connection, even though only a local file is removed. Returns
     * true for any cached item, including one with an empty path, before the asynchronous delete
     * has finished.
     */
    @Override
    public boolean deleteCache(final String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            if (NetworkUtils.isConnected()) {
                if (currentMap.isCached(key)) {
                    final String path = currentMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);

                        if (file.exists()) {
                            // The map is kept for the callback, which may run after onDestroy.
                            final AudioCacheMap map = currentMap;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        map.setFlag(key, false);
                                        map.setState(key, CacheItem.CacheState.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);

                        } else {
                            // When the file is already gone, the item is reset without a DELETED
                            // broadcast.
                            currentMap.setFlag(key, false);
                            currentMap.setState(key, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        boolean result = false;

        if (currentMap != null) {
            result = currentMap.contains(key);
        }

        return result;
    }

    @Override
    public boolean isItemCached(String key) {
        boolean result = false;

        if (currentMap != null) {
            result = currentMap.isCached(key);
        }

        return result;
    }

    /**
     * This method and getItemFile return an empty string when there is no map.
     */
    @Override
    public String getItemPath(String key) {
        String result = "";

        if (currentMap != null) {
            result = currentMap.getPath(key);
        }

        return result;
    }

    @Override
    public String getItemFile(String key) {
        String result = "";

        if (currentMap != null) {
            result = currentMap.getFile(key);
        }

        return result;
    }
}
