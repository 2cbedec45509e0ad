package com.valvoria.didi.kempot.offline.ambyar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The jobs of the three playlist managers, each test written once and run for every manager:
 * each job is started as the service is, and read from its local broadcasts and status readers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.";

    /** What differs between the managers. */
    static final class Manager {
        final String name;
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final BiFunction<Context, String, Intent> load;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> expanding, loading, saving;
        /** The properties it copies from the base to the expanded playlist. */
        final String[] props;

        Manager(String name, Class<? extends IntentService> type, String prefix, Consumer<Playlist> set,
                Supplier<Playlist> get, BiFunction<Context, String, Intent> load,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> expanding,
                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, String... props) {
            this.name = name;
            this.type = type;
            this.prefix = prefix;
            this.set = set;
            this.get = get;
            this.load = load;
            this.status = status;
            this.expanding = expanding;
            this.loading = loading;
            this.saving = saving;
            this.props = props;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return asList(new Object[] {new Manager("A", Audioplayer_1588681451_55e83df5b6_PlaylistManager.class,
                Audioplayer_1588681451_55e83df5b6_PlaylistManager.getPrefix(),
                Audioplayer_1588681451_55e83df5b6_PlaylistManager::setLastPlaylist,
                Audioplayer_1588681451_55e83df5b6_PlaylistManager::getLastPlaylist,
                Audioplayer_1588681451_55e83df5b6_PlaylistManager::createLoadIntent,
                Audioplayer_1588681451_55e83df5b6_PlaylistManager::readStatus,
                Audioplayer_1588681451_55e83df5b6_PlaylistManager::isExpanding,
                Audioplayer_1588681451_55e83df5b6_PlaylistManager::isBusyLoading,
                Audioplayer_1588681451_55e83df5b6_PlaylistManager::isBusySaving,
                "source", "name", "description", "genre", "extra")},
                new Object[] {new Manager("B", Audioplayer_1588681808_bd0949c480_PlaylistManager.class,
                Audioplayer_1588681808_bd0949c480_PlaylistManager.getPrefix(),
                Audioplayer_1588681808_bd0949c480_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1588681808_bd0949c480_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1588681808_bd0949c480_PlaylistManager::createLoadIntent,
                Audioplayer_1588681808_bd0949c480_PlaylistManager::readStatus,
                Audioplayer_1588681808_bd0949c480_PlaylistManager::isExpanding,
                Audioplayer_1588681808_bd0949c480_PlaylistManager::isLoading,
                Audioplayer_1588681808_bd0949c480_PlaylistManager::isSaving,
                "name", "description", "artwork", "category", "author")},
                new Object[] {new Manager("C", Audioplayer_1602090390_c378145a53_PlaylistManager.class,
                Audioplayer_1602090390_c378145a53_PlaylistManager.getActionPrefix(),
                Audioplayer_1602090390_c378145a53_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602090390_c378145a53_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1602090390_c378145a53_PlaylistManager::createLoadIntent,
                Audioplayer_1602090390_c378145a53_PlaylistManager::readStatus,
                Audioplayer_1602090390_c378145a53_PlaylistManager::isExpanding,
                Audioplayer_1602090390_c378145a53_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1602090390_c378145a53_PlaylistManager::isSavingOrExpanding,
                "name", "header", "metadata", "settings", "extras")});
    }

    private final Manager m;
    private Application app;
    /** What the status readers said at each status change of the last job run. */
    private final List<String> seen = new ArrayList<String>();
    private final OnSharedPreferenceChangeListener recorder = (prefs, key) -> seen.add(state());

    public PlaylistManagerTest(Manager manager) {
        m = manager;
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = Host.app();
        // Each manager keeps its status in the preferences named like its prefix.
        app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), 0)
                .registerOnSharedPreferenceChangeListener(recorder);
    }

    @Test
    public void loadsSavedPlaylistElseSaysWhyNot() throws Exception {
        String file = m.name + "-load";
        save(file, base("p1"));
        m.set.accept(null);
        assertEquals(asList("PLAYLIST_LOADED null p1 " + file), run(m.load.apply(app, file)));
        assertEquals(asList("LOADING L", "FRESH"), seen);
        assertEquals("p1", m.get.get().id);

        m.set.accept(null);
        Thread.sleep(5);
        Intent stale = m.load.apply(app, file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE null " + file), run(stale));
        String missing = m.name + "-missing";
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND null " + missing), run(m.load.apply(app, missing)));
        String corrupt = m.name + "-corrupt";
        try (OutputStream out = app.openFileOutput(corrupt, Context.MODE_PRIVATE)) {
            out.write("\u0000garbage: not a playlist\n".getBytes("UTF-8"));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING null " + corrupt), run(m.load.apply(app, corrupt)));
        assertEquals(asList("ERROR ERROR_LOADING null "), run(m.load.apply(app, "")));
        assertNull(m.get.get());
    }

    @Test
    public void expandsFromArraysSavesAndTheFileLoadsBack() throws Exception {
        String file = m.name + "-expand";
        m.set.accept(null);
        assertEquals(asList("ERROR ERROR_EXPANDING null null"), run(expand(file)));

        m.set.accept(base("p2"));
        assertEquals(asList("PLAYLIST_EXPANDED null p2 null", "PLAYLIST_SAVED null null " + file), run(expand(file)));
        assertEquals(asList("EXPANDING E L S", "EXPANDED", "SAVING S", "SAVED"), seen);

        m.set.accept(null);
        assertEquals(asList("PLAYLIST_LOADED null p2 " + file), run(m.load.apply(app, file)));
        Playlist loaded = m.get.get();
        for (String prop : m.props) {
            assertEquals(prop, "v-" + prop, Playlist.class.getDeclaredField(prop).get(loaded));
        }
        List<String> tracks = new ArrayList<String>();
        for (AudioItem t : loaded.tracks) {
            tracks.add(t.title + "|" + t.path + "|" + t.description + "|" + t.type);
        }
        assertEquals(asList("Morning Song|/sdcard/Music/morning_song.mp3|A song on this device|file",
                "Evening Song|https://example.com/audio/evening_song.mp3|A song to stream|stream"), tracks);
    }

    /** A save that works is checked by save(), and its file by the loads. */
    @Test
    public void saveWithoutPlaylistOrNameIsErrorSaving() throws Exception {
        String file = m.name + "-save";
        m.set.accept(null);
        assertEquals(asList("ERROR ERROR_SAVING null " + file), run(job("SAVE", file)));
        m.set.accept(base("p3"));
        assertEquals(asList("ERROR ERROR_SAVING null null"), run(job("SAVE", null)));
        assertEquals("ERROR_SAVING", state());
    }

    @Test
    public void cancelStopsLoadAndExpandOfThatService() throws Exception {
        String file = m.name + "-cancel";
        save(file, base("p4"));
        Playlist kept = base("kept");
        m.set.accept(kept);
        Intent load = m.load.apply(app, file);
        IntentService service = Robolectric.buildService(m.type, load).create().get();
        service.onStartCommand(job("CANCEL", null), 0, 1);

        List<Intent> got = listen();
        Host.handle(service, load);
        assertEquals(asList("ERROR CANCELLED_LOADING null " + file), said(got));
        assertEquals("CANCELLED_LOADING", state());

        got.clear();
        Host.handle(service, expand(m.name + "-cancel-expanded"));
        assertEquals(asList("ERROR CANCELLED_EXPANDING kept null"), said(got));
        assertEquals("CANCELLED_EXPANDING", state());
        assertSame(kept, m.get.get());
    }

    /** A playlist with the manager's own properties set to "v-" + their name. */
    private Playlist base(String id) throws Exception {
        Playlist playlist = new Playlist(id, null);
        for (String prop : m.props) {
            Playlist.class.getDeclaredField(prop).set(playlist, "v-" + prop);
        }
        return playlist;
    }

    private void save(String file, Playlist playlist) throws Exception {
        m.set.accept(playlist);
        assertEquals(asList("PLAYLIST_SAVED null null " + file), run(job("SAVE", file)));
        assertEquals(asList("SAVING S", "SAVED"), seen);
    }

    private Intent job(String action, String file) {
        return new Intent(m.prefix + "action." + action, null, app, m.type).putExtra(EXTRA + "FILENAME", file);
    }

    private Intent expand(String file) {
        return job("EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1588681808_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1588681808_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1588681808_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1588681808_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the job's own service and returns the broadcasts it sent. */
    private List<String> run(Intent job) throws Exception {
        List<Intent> got = listen();
        seen.clear();
        Host.run(job);
        return said(got);
    }

    private List<Intent> listen() {
        String b = m.prefix + "broadcast.";
        return Host.listen(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED",
                b + "PLAYLIST_SAVED", b + "ERROR");
    }

    /** Each broadcast as "WHAT STATUS PLAYLIST_ID FILENAME". */
    private List<String> said(List<Intent> got) {
        List<String> said = new ArrayList<String>();
        for (Intent b : got) {
            said.add(b.getAction().substring((m.prefix + "broadcast.").length()) + " "
                    + b.getStringExtra(EXTRA + "STATUS") + " " + b.getStringExtra(EXTRA + "PLAYLIST_ID") + " "
                    + b.getStringExtra(EXTRA + "FILENAME"));
        }
        return said;
    }

    /** The status, then E, L, S for each of isExpanding, the loading reader and the saving reader that says yes. */
    private String state() {
        return m.status.apply(app) + (m.expanding.test(app) ? " E" : "") + (m.loading.test(app) ? " L" : "")
                + (m.saving.test(app) ? " S" : "");
    }
}
