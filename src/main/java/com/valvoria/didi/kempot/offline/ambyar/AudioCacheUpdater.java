/*
 * Records a finished download in a cache file. It uses the registered map if there is one, else
 * reads the file, else starts a new map, then sets the key's path, flag and status and writes the
 * file back. The saving notification shows throughout, and SAVED or ERROR is broadcast at the end.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (in its registered map when
 * there is one) and writes that file. The outcome is broadcast with the request's extras, so
 * AUTOPLAY and AUTOPLAY_INTENT go back with it.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request or any other action is ignored, with no notification and no broadcast.
        if (request == null || !"com.valvoria.didi.kempot.offline.ambyar.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(request.getAction())) {
            return;
        }
        AudioCacheSaver.showSavingNotification(this);
        String filename = request.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.KEY");
        String outcome = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the key goes into a new file. This new map
                    // is not registered with the service.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, request.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.PATH"));
            map.setDownloaded(key, true);
            // The status is set last, so a status listener on a registered map sees the path and
            // flag already in place. Adding a new key can evict the oldest entry and delete its
            // file.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.writeFile(this, filename);
        } catch (IOException e) {
            // This catches a malformed file and a failed write alike. After a failed read, nothing
            // is written.
            e.printStackTrace();
            outcome = "ERROR";
        }
        stopForeground(true);
        Intent intent = new Intent("com.valvoria.didi.kempot.offline.ambyar.AudioCacheUpdater.broadcast." + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}
