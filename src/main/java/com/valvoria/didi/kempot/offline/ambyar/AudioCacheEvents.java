/*
 * Declares the calls a bound caller makes on cached tracks keyed by URI: looking them up, queuing,
 * cancelling and deleting downloads, and setting an item's status, size and flag. It also declares
 * the listener told of status changes.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of AudioCacheService.
 */
public interface AudioCacheEvents {

    /**
     * AudioCacheMap.setStatus calls this only when the status really changes, and calls it while
     * holding that map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    boolean hasCacheEntry(String uri);

    boolean enqueueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void setCurrentFile(String filename);

    CacheItem getCacheItem(String uri);

    boolean isCached(String uri);

    String getCachePath(String uri);

    String getCacheDirectory();

    void setItemStatus(String uri, CacheItem.CacheStatus status);

    void setItemSize(String uri, int bytes);

    void setItemSizeAndStatus(String uri, int bytes, CacheItem.CacheStatus status);

    void setItemFlag(String uri, boolean on);

    void mergeAndDelete(String filename);
}
