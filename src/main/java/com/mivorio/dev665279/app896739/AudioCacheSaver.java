/*
 * Saves a registered cache map on a worker thread: the map is looked up in AudioCacheService by
 * the requested file name and written under that same name. startForeground is shared with
 * AudioCacheUpdater, so both services post the same notification while they write.
 */
package com.mivorio.dev665279.app896739;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file's name to that file and answers
 * SAVED or ERROR. It runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache's file services.
     */
    static void startForeground(Service service) {
        // Both services use this one notification id in the "audio_cache" channel, so they show a
        // single notification between them.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground status is taken in onCreate, before the first request is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            // A file name with no registered map is answered as ERROR, as is a failed write.
            if (map != null) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // answered as ERROR
        }
        // Unlike the loader and the updater, this answer carries only the file name, not the whole
        // request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev665279.app896739.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
