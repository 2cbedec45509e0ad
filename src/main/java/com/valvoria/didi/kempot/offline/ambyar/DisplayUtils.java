package com.valvoria.didi.kempot.offline.ambyar;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The "adaptive_columns" setting, on by default (res/values/config.xml).
     */
    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns",
                context.getResources().getBoolean(R.bool.adaptive_columns));
    }

    /**
     * The width in pixels that a grid's default column count was chosen for.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getInteger(R.integer.reference_width);
    }
}
