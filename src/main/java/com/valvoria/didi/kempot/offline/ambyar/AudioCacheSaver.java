/*
 * Writes the map registered under a file name to that file while a foreground notification shows.
 * It then broadcasts SAVED or ERROR with the request's extras attached, so a receiver can tell
 * which file was meant. showSavingNotification is also used by AudioCacheUpdater.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file. Started as a foreground service,
 * so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on AudioCacheService's channel.
     */
    static void showSavingNotification(Service service) {
        service.startForeground(R.id.audio_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request returns before the notification is shown, and no broadcast is sent.
        if (request == null) {
            return;
        }
        showSavingNotification(this);
        String filename = request.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String outcome = "ERROR";
        // If no map is registered under the name, the outcome is ERROR and the file is left
        // untouched.
        if (map != null) {
            try {
                map.writeFile(this, filename);
                outcome = "SAVED";
            } catch (IOException e) {
                // A failed write leaves the outcome at ERROR and only prints the trace.
                e.printStackTrace();
            }
        }
        // The notification is removed before the outcome is broadcast, whether the write worked or
        // not.
        stopForeground(true);
        Intent intent = new Intent("com.valvoria.didi.kempot.offline.ambyar.AudioCacheSaver.broadcast." + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}
