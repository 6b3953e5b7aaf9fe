/*
 * Runs on the IntentService worker thread, reading one cache file per request and handing the map
 * to AudioCacheService so other components can fetch it by file name.
 */
package com.mivorio.dev665279.app896739;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file, registers its map with AudioCacheService under the file's name and answers
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result becomes the action's suffix, so listeners subscribe to each outcome
        // separately. The copied request extras let them match the answer to their request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev665279.app896739.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
