/*
 * Declares the audio cache operations that screens call: per-key updates of progress, state and
 * cached flag; switching and loading cache files; starting, cancelling and deleting downloads; and
 * per-key lookups of item, path and file name.
 */
package com.mivorio.dev665279.app896739;

import android.app.PendingIntent;

/**
 * The audio cache as the screens use it: items by URL key, their state and files, and downloads.
 */
public interface CacheService {
    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.CacheState state);

    void setItemStatus(String key, CacheItem.CacheState state);

    void setItemFlag(String key, boolean value);

    String getCacheDirectory();

    void switchCache(String file);

    void loadIfNotNotFound(String filename);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFile(String key);
}
