/*
 * Holds one cache entry's mutable fields, which AudioCacheMap changes under its own lock; one
 * shared instance stands for every key the map lacks.
 */
package com.mivorio.dev665279.app896739;

/**
 * The cache state of one URL: its state, whether its file is in the cache, the file's path and
 * the download progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Every lookup miss returns this instance, so its fields must keep their defaults.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean isCached;
    public String filePath = "";
    public int progress;

    /**
     * The item of a key the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
