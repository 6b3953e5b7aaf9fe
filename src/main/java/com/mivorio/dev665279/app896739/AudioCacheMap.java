/*
 * Keeps per-URL cache records in an access-ordered LinkedHashMap guarded by this object's monitor,
 * so reads through get move a key to the newest end and puts past the capacity evict from the
 * oldest end. Lookups of missing keys return the shared empty item, while the setters create a
 * record on first use. save and load write and read the whole map in one fixed binary order;
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater call them on worker threads.
 */
package com.mivorio.dev665279.app896739;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: URL key to CacheItem, least recently used first. Past its capacity the
 * oldest item is dropped and its file deleted. Every state change goes to statusListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * This map has capacity 0 and no delete listener, so any item put into it is evicted at once
     * and no file is touched.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /**
     * The third constructor argument selects access order, so get, including get through getItem,
     * counts as a use; containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This runs after each put. With capacity 2, adding a third key makes the size 3, so
            // the least recently used entry is removed.
            if (size() <= capacity) {
                return false;
            }
            String path = eldest.getValue().filePath;
            // A file is deleted only when its item is marked cached and a listener is set;
            // otherwise the entry is dropped and its file stays on disk.
            if (eldest.getValue().isCached && deleteListener != null) {
                deleteListener.onDeleteResult(eldest.getKey(), path, new File(path).delete());
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The item of the key, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The returned empty item is shared by every miss, so callers must only read it.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * This method is not synchronized itself: every caller holds the lock or, in load, owns a map
     * that no other thread sees yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The listener runs after the lock is released, so it does not hold up other threads'
        // access to the map.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized void setFlag(String key, boolean cached) {
        item(key).isCached = cached;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).isCached;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public String getDirectory() {
        return new File(MivorioApplication.context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * The item's file, or else where the key's file goes in the cache directory.
     */
    public synchronized String getPath(String key) {
        String path = getItem(key).filePath;
        // For a key whose hashCode is 255, the name is "ff" in the audio directory; a negative
        // hashCode gives eight hex digits.
        return path.length() > 0 ? path : getDirectory() + File.separator + Integer.toHexString(key.hashCode());
    }

    /**
     * Where a new download of the key is written.
     */
    public String getTempPath(String key) {
        // This uses the same hex name as getPath plus ".tmp", so the temporary file and the final
        // file differ only by that suffix.
        return getDirectory() + File.separator + Integer.toHexString(key.hashCode()) + ".tmp";
    }

    public String getFile(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * Copies the items of the other map whose keys this map lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The other map's CacheItem objects go in as they are, so both maps then share
                    // them. A put past this map's capacity can evict its oldest entry.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the map to the file of that name in the app's files directory.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream data = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        // Entries are written in access order, least recent first, and load puts them back in that
        // order, so recency survives a save and load.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.isCached);
            data.writeUTF(item.filePath);
            data.writeInt(item.progress);
        }
        data.close();
    }

    /**
     * Reads the map saved in that file; FileNotFoundException when there is none.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // The loading map has no delete listener, so entries beyond the default capacity are
        // dropped while reading without deleting their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream data = new DataInputStream(context.openFileInput(filename))) {
            // Each field is read in the order save wrote it. A file that ends early gives an
            // EOFException, which is an IOException.
            for (int count = data.readInt(); count > 0; count--) {
                CacheItem item = map.item(data.readUTF());
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
                item.isCached = data.readBoolean();
                item.filePath = data.readUTF();
                item.progress = data.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
