package com.valvoria.didi.kempot.offline.ambyar;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void firstStartExpandsSavesAndListsTracks() throws Exception {
        Audioplayer_1588681808_bd0949c480 player = Robolectric.buildActivity(Audioplayer_1588681808_bd0949c480.class).setup().get();
        Host.runStartedServices();
        ListView list = player.findViewById(R.id.tracks);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Morning Song", list.getAdapter().getItem(0));
    }
}
