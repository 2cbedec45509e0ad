/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * player as the context.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
    final Audioplayer_1588681808_bd0949c480 player;

    TrackInfoFailureToast(Audioplayer_1588681808_bd0949c480 player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
