/*
 * Updates a cache file other than the current one on a worker thread. It uses the map registered
 * for that file if there is one, else loads the file, else starts an empty map. It then records
 * the finished download at the given path and saves the file.
 */
package com.mivorio.dev665279.app896739;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the key is marked
 * downloaded at the given path and the file saved. Answers SAVED or ERROR with the request's
 * extras. It runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_KEY = "com.mivorio.dev665279.app896739.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev665279.app896739.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            // The registered map is preferred so the change lands in the copy others see. A
            // missing file yields a new map with the default capacity, and the save then creates
            // the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The path and flag are set before the state, so a status listener, if any, sees an
            // item that is already complete.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        // A load or save failure is answered as ERROR; either answer carries the request's extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev665279.app896739.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
