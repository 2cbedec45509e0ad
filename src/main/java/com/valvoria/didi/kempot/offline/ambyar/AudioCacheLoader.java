package com.valvoria.didi.kempot.offline.ambyar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService under that name.
 * The outcome is broadcast with the extras the request came with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME");
        String outcome = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.readFile(this, filename));
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException e) {
            outcome = "ERROR";
        }
        Intent intent = new Intent("com.valvoria.didi.kempot.offline.ambyar.AudioCacheLoader.broadcast." + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}
