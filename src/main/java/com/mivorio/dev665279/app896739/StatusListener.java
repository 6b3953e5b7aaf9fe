/*
 * Callback told the new CacheItem.CacheState of the entry stored under key.
 */
package com.mivorio.dev665279.app896739;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
