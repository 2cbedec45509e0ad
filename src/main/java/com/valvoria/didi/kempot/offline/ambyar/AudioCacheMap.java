/*
 * Keeps one cache file's tracks in an insertion-ordered map keyed by URI, with every read and
 * write guarded by the map's own lock. Any insert past the capacity evicts the first-inserted
 * entry, deletes its downloaded file and tells the remove listener. Setters create a missing entry
 * through obtain, while getters fall back to a fresh item that is never stored. readFile and
 * writeFile move the map to and from numbered properties in the same order, so a round trip keeps
 * which entry is oldest.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The cached tracks of one cache file, by URI, oldest first. Past its capacity the oldest entry
 * goes, and its downloaded file with it. A cache file holds the map as properties.
 */
public class AudioCacheMap {

    interface RemoveListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * With a capacity of zero, the put that adds an entry also evicts it, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    RemoveListener removeListener;
    AudioCacheEvents.StatusListener statusListener;

    /**
     * Insertion order is kept: putting a URI that is already present does not move it, so obtain
     * on a known URI never changes which entry goes first.
     */
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, RemoveListener removeListener) {
        this.removeListener = removeListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every insert, so at most one entry goes per put. With capacity
                // 2, the third distinct URI evicts the first.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // An entry that is not downloaded, or has an empty path, is dropped without
                // touching the disk. If the delete fails, the listener is told, but the entry
                // still goes.
                if (item.downloaded && item.path.length() > 0) {
                    boolean success = new File(item.path).delete();
                    if (AudioCacheMap.this.removeListener != null) {
                        AudioCacheMap.this.removeListener.onFileDeleted(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creating an entry here can evict the oldest one, so any setter called with a new URI may
     * delete another track's file.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI yields a new READY item with an empty path, never null. Changes made to
        // that item are not kept in the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = obtain(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    synchronized void setSize(String uri, int bytes) {
        obtain(uri).size = bytes;
    }

    synchronized void setSizeAndStatus(String uri, int bytes, CacheItem.CacheStatus status) {
        // The size is set first, so a listener told of the new status already sees the new size.
        setSize(uri, bytes);
        setStatus(uri, status);
    }

    /**
     * The URI's own file in the cache directory: a hash of the whole URI, then its last path
     * segment.
     */
    String makePath(String uri) {
        // Integer.toHexString prints the hash unsigned, so a hash of -1 gives "ffffffff", and a
        // URI ending in song.mp3 becomes "ffffffff-song.mp3". A URI with no path segment gets the
        // suffix "-null".
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-"
                + Uri.parse(uri).getLastPathSegment()).getPath();
    }

    /**
     * Where FileDownloader writes the file until the download is complete.
     */
    synchronized String getPartialPath(String uri) {
        // A URI not in the map has an empty path, which gives ".part".
        return FileDownloader.partialPath(getPath(uri));
    }

    /**
     * This needs no lock, because neither it nor makePath reads any map state.
     */
    String getDirectory() {
        return new File(AudioApplication.getContext().getCacheDir(), "audio").getPath();
    }

    /**
     * Other's entries go into this map, replacing those of the same URI.
     */
    void mergeFrom(AudioCacheMap other) {
        // Both locks are held, so neither map changes during the copy. The CacheItem objects are
        // shared, not copied, so a later change through either map shows in both.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    /**
     * Reads a cache file from the app's private files.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // This map has no remove listener, so entries evicted while loading a file longer than the
        // default size lose their files without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        Properties properties = new Properties();
        // A missing file throws FileNotFoundException here, outside the wrapping below, so callers
        // can tell it apart from a malformed file.
        try (InputStream in = context.openFileInput(filename)) {
            properties.load(in);
        }
        try {
            // A missing count, status or size, or an unknown status name, throws a
            // RuntimeException, which is turned into an IOException below.
            int count = Integer.parseInt(properties.getProperty("count"));
            for (int i = 0; i < count; i++) {
                // Entries are added in index order, so index 0 ends up oldest. A repeated URI
                // reuses its entry, and the later index wins.
                CacheItem item = map.obtain(properties.getProperty(i + ".uri"));
                item.status = CacheItem.CacheStatus.valueOf(properties.getProperty(i + ".status"));
                item.downloaded = Boolean.parseBoolean(properties.getProperty(i + ".downloaded"));
                // Only the path has a default: an absent path reads as empty.
                item.path = properties.getProperty(i + ".path", "");
                item.size = Integer.parseInt(properties.getProperty(i + ".size"));
            }
        } catch (RuntimeException e) {
            throw new IOException("Not an audio cache file: " + filename, e);
        }
        return map;
    }

    synchronized void writeFile(Context context, String filename) throws IOException {
        Properties properties = new Properties();
        // Indexes follow the map's order from 0, and count is one past the last index, so an empty
        // map writes only count=0.
        int i = 0;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            properties.setProperty(i + ".uri", entry.getKey());
            properties.setProperty(i + ".status", item.status.name());
            properties.setProperty(i + ".downloaded", String.valueOf(item.downloaded));
            properties.setProperty(i + ".path", item.path);
            properties.setProperty(i + ".size", String.valueOf(item.size));
            i++;
        }
        properties.setProperty("count", String.valueOf(i));
        // MODE_PRIVATE replaces the whole file rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            properties.store(out, null);
        }
    }
}
