/*
 * Runs each test once per player activity, where a row of players() gives the class, the playlist
 * file name, the string array ids for track paths and titles, and a reader for the field where the
 * player keeps its message. Each test builds the activity and then has Host run the services it
 * started, synchronously and in turn. The assertions read the track ListView, the dialogs kept
 * under ids 3 (a ProgressDialog) and 2 (an AlertDialog), the toasts, and the metadata or
 * exceptions that ShadowMediaMetadataRetriever returns for a path.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Both players, each test written once: a player is its class, its playlist file, its string
 * arrays and the field it keeps its message in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The name pattern "{1}" labels each run with its playlist file name.
     */
    @Parameters(name = "{1}")
    public static List<Object[]> players() {
        return Arrays.asList(
                player(Audioplayer_1588681808_bd0949c480.class, "bd0949c480.playlist",
                        R.array.audioplayer_1588681808_files, R.array.audioplayer_1588681808_titles,
                        p -> ((Audioplayer_1588681808_bd0949c480) p).errorMessage),
                player(Audioplayer_1602090390_c378145a53.class, "c378145a53.playlist",
                        R.array.audioplayer_1602090390_files, R.array.audioplayer_1602090390_titles,
                        p -> ((Audioplayer_1602090390_c378145a53) p).statusMessage));
    }

    /**
     * The order of this array must match the constructor's parameters, because the runner passes
     * the array's elements in that order.
     */
    private static Object[] player(Class<? extends Activity> type, String file, int files, int titles,
            Function<Activity, String> message) {
        return new Object[] {type, file, files, titles, message};
    }

    private final Class<? extends Activity> type;
    private final String file;
    private final String[] paths;
    private final String[] titles;
    private final Function<Activity, String> message;

    public PlayerTest(Class<? extends Activity> type, String file, int files, int titles,
            Function<Activity, String> message) {
        this.type = type;
        this.file = file;
        // The array ids are resolved here, so the tests compare the actual path and title strings.
        this.paths = Host.app().getResources().getStringArray(files);
        this.titles = Host.app().getResources().getStringArray(titles);
        this.message = message;
    }

    @Before
    public void setUp() throws Exception {
        // A fresh LocalBroadcastManager means receivers from an earlier test do not see this
        // test's broadcasts.
        Host.reset();
    }

    private Activity start() throws Exception {
        Activity player = Robolectric.buildActivity(type).setup().get();
        // The services that the activity started, and any that those start in turn, all run before
        // the player is returned.
        Host.runStartedServices();
        return player;
    }

    private void assertListsTracks(Activity player) {
        ListAdapter adapter = ((ListView) player.findViewById(R.id.tracks)).getAdapter();
        String[] listed = new String[adapter.getCount()];
        for (int i = 0; i < listed.length; i++) {
            listed[i] = (String) adapter.getItem(i);
        }
        // The adapter's items, read as strings, must equal the titles array in both count and
        // order.
        assertArrayEquals(titles, listed);
    }

    /**
     * Clicks the track's row. Robolectric's removeDialog forgets a dialog without dismissing it,
     * so a dialog that is closed is one the player no longer has.
     */
    private static void choose(Activity player, int position) {
        shadowOf((ListView) player.findViewById(R.id.tracks)).performItemClick(position);
    }

    private static void assertInfo(Activity player, String title, String artist, String album, String genre,
            String path) {
        // The reading dialog (id 3) must already be removed once the info dialog (id 2) is
        // showing.
        assertNull(shadowOf(player).getDialogById(3));
        AlertDialog dialog = (AlertDialog) shadowOf(player).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // For example, with Ann, Dawn, Folk and path p, the expected message is "Artist:
        // Ann\nAlbum: Dawn\nGenre: Folk\nNote: \nPath: p", and the Note line is empty in every
        // case checked here.
        assertEquals("Artist: " + artist + "\nAlbum: " + album + "\nGenre: " + genre + "\nNote: \nPath: " + path,
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistASecondLoadsIt() throws Exception {
        assertListsTracks(start());
        // The file in getFilesDir is what the first start saved after expanding the playlist.
        assertTrue(new File(Host.app().getFilesDir(), file).isFile());

        Activity second = Robolectric.buildActivity(type).setup().get();
        // The second activity starts one service, and that one is run by hand.
        Host.run(Host.nextStartedService());
        // Finding no further started service shows that the load succeeded without queuing an
        // expand job.
        assertNull("loaded, so nothing to expand", Host.nextStartedService());
        assertListsTracks(second);
    }

    @Test
    public void trackInfoShowsReadingThenTheTags() throws Exception {
        // Metadata is keyed by path, so only track 0 gets tags.
        ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        Activity player = start();
        choose(player, 0);
        Dialog reading = shadowOf(player).getDialogById(3);
        assertTrue(reading instanceof ProgressDialog && reading.isShowing());

        // The tags arrive later, so waitFor drains the main looper and sleeps 10 ms between
        // checks, for up to 1000 tries.
        Host.waitFor(() -> shadowOf(player).getDialogById(2) != null);
        assertInfo(player, titles[0], "Ann", "Dawn", "Folk", paths[0]);
    }

    @Test
    public void trackWithNoFileShowsTitleAndPathAlone() throws Exception {
        Activity player = start();
        choose(player, 1);
        // The check runs right after the click, with no wait, and no metadata was added for path
        // 1, so the artist, album and genre come out empty.
        assertInfo(player, titles[1], "", "", "", paths[1]);
    }

    @Test
    public void unreadableFileEndsInTheToastAndKeepsTheError() throws Exception {
        // -1 (no file there), then -3 (a file the retriever cannot read), each in a new player
        for (RuntimeException e : new RuntimeException[] {new IllegalArgumentException(), new IllegalStateException()}) {
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(paths[0]), e);
            // Resetting the toasts makes the count of 1 refer to this iteration's toast alone.
            ShadowToast.reset();
            Activity player = start();
            choose(player, 0);
            assertTrue(shadowOf(player).getDialogById(3).isShowing());
            Host.waitFor(() -> ShadowToast.shownToastCount() == 1);
            assertEquals("unable to get track info", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(player).getDialogById(3));
            // After the failure, the player's message field holds the path of the track it could
            // not read.
            assertEquals(paths[0], message.apply(player));
        }
    }
}
