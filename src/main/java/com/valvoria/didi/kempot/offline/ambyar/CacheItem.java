package com.valvoria.didi.kempot.offline.ambyar;

/**
 * One track of an AudioCacheMap: where its file is, whether it is downloaded, and its status.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    CacheStatus status = CacheStatus.READY;
    boolean downloaded;
    String path = "";
    int size;

    /**
     * Stands for a track the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
