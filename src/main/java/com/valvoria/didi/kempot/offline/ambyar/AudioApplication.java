package com.valvoria.didi.kempot.offline.ambyar;

import android.app.Application;
import android.content.Context;

/**
 * The app's start: keeps the application context for the parts that have none of their own
 * (NetworkUtils, AudioCacheMap).
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
