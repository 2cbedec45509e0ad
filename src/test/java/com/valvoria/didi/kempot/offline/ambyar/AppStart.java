package com.valvoria.didi.kempot.offline.ambyar;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: each player as the launcher would, in Robolectric as the host, with the services
 * it starts run in turn; then prints what the player lists. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.reset();
        show(Robolectric.buildActivity(Audioplayer_1588681808_bd0949c480.class).setup().get());
        show(Robolectric.buildActivity(Audioplayer_1602090390_c378145a53.class).setup().get());
    }

    private static void show(Activity player) throws Exception {
        Host.runStartedServices();
        ListView tracks = player.findViewById(R.id.tracks);
        System.out.println(player.getTitle());
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + tracks.getItemAtPosition(i));
        }
    }
}
