/*
 * Reports whether the device has a connected network, using the connectivity service of the app's
 * context.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether the device reports a connected network.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null info means no active network, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
