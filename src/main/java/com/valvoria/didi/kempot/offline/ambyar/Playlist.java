/*
 * Holds a playlist as an id, twelve text properties and an ordered track list, and moves it to and
 * from a private properties file. PlaylistStore writes a timestamp, each non-null property, a
 * track count and keys of the form track.<i>.title, path, description and type. Its read parses
 * those keys back into a fresh Playlist, which createPlaylist then hands out. A volatile state
 * lets another thread cancel a read or write, and finish never replaces CANCELLED. PlaylistBuilder
 * is itself the Playlist it builds: callers set properties, add tracks from parallel arrays and
 * call build, which yields null after a cancel. FileIo and Expander only add other names for the
 * same calls.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id, the properties the playlist managers copy to its expanded form, and its
 * tracks. Each manager reaches the store and the builder under its own names.
 */
class Playlist {
    String id;
    String source;
    String name;
    String description;
    String genre;
    String extra;
    String artwork;
    String category;
    String author;
    String header;
    String metadata;
    String settings;
    String extras;
    /**
     * The list order is the track index that the store uses in its track.<i>. keys, so reordering
     * it reorders the saved file.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist() {
    }

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file in the app's private files, as properties.
     */
    static class PlaylistStore {

        enum PlaylistStoreState {
            PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Set to CANCELLED from the main thread while a read or write runs.
         */
        volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /**
         * When the stored playlist was written.
         */
        long timestamp;
        /**
         * Set by the one-argument constructor or by a read that gets through every key; write
         * needs it to be non-null.
         */
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Keeps CANCELLED sticky, so a cancel that lands during a read or write is not overwritten
         * by DONE or FAILED.
         */
        private void finish(PlaylistStoreState outcome) {
            if (state != PlaylistStoreState.CANCELLED) {
                state = outcome;
            }
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that is no
         * playlist.
         */
        void read(Context context, String filename) throws IOException {
            // Each read starts from LOADING, so a cancel left over from an earlier run does not
            // carry into this one.
            state = PlaylistStoreState.LOADING;
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
                Playlist read = new Playlist();
                // A missing timestamp key makes getProperty return null, and parseLong then throws
                // NumberFormatException; the RuntimeException branch turns that into an
                // IOException.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                read.id = properties.getProperty("id");
                read.source = properties.getProperty("source");
                read.name = properties.getProperty("name");
                read.description = properties.getProperty("description");
                read.genre = properties.getProperty("genre");
                read.extra = properties.getProperty("extra");
                read.artwork = properties.getProperty("artwork");
                read.category = properties.getProperty("category");
                read.author = properties.getProperty("author");
                read.header = properties.getProperty("header");
                read.metadata = properties.getProperty("metadata");
                read.settings = properties.getProperty("settings");
                read.extras = properties.getProperty("extras");
                // A missing or non-numeric count takes the same failure path; a negative count
                // simply yields no tracks.
                int count = Integer.parseInt(properties.getProperty("tracks"));
                // The cancel flag is checked once per track, so a cancel stops the loop early; the
                // partial list is still stored below, and finish then leaves the state at
                // CANCELLED.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    String track = "track." + i + ".";
                    // An absent key yields null for that field of the AudioItem, matching how
                    // write skips null fields.
                    read.tracks.add(new AudioItem(properties.getProperty(track + "title"),
                            properties.getProperty(track + "path"),
                            properties.getProperty(track + "description"),
                            properties.getProperty(track + "type")));
                }
                // The held playlist is replaced only after parsing succeeds, so a failed read
                // keeps whatever was held before.
                playlist = read;
                finish(PlaylistStoreState.DONE);
            } catch (IOException e) {
                finish(PlaylistStoreState.FAILED);
                // A missing file arrives here as FileNotFoundException from openFileInput and is
                // rethrown unchanged.
                throw e;
            } catch (RuntimeException e) {
                finish(PlaylistStoreState.FAILED);
                // Parse failures are rethrown as IOException with the file name, so callers only
                // need to handle IOException.
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        void open(Context context, String filename) throws IOException {
            read(context, filename);
        }

        /**
         * The playlist read last.
         */
        Playlist createPlaylist(Context context) {
            // Returns the held playlist without touching the file; on a store made with no
            // playlist, it is null until a read succeeds.
            return playlist;
        }

        Playlist readPlaylist(Context context) {
            return createPlaylist(context);
        }

        /**
         * Properties, as a Hashtable, rejects null values, so null fields are left out; read then
         * gets null back for them.
         */
        private static void put(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }

        void write(Context context, String filename) throws IOException {
            state = PlaylistStoreState.SAVING;
            Properties properties = new Properties();
            // Only read sets a store's timestamp field; write stores the current time in the file
            // and leaves this store's field unchanged.
            properties.setProperty("timestamp", String.valueOf(System.currentTimeMillis()));
            put(properties, "id", playlist.id);
            put(properties, "source", playlist.source);
            put(properties, "name", playlist.name);
            put(properties, "description", playlist.description);
            put(properties, "genre", playlist.genre);
            put(properties, "extra", playlist.extra);
            put(properties, "artwork", playlist.artwork);
            put(properties, "category", playlist.category);
            put(properties, "author", playlist.author);
            put(properties, "header", playlist.header);
            put(properties, "metadata", playlist.metadata);
            put(properties, "settings", playlist.settings);
            put(properties, "extras", playlist.extras);
            // For example, two tracks give tracks=2 plus the keys track.0.* and track.1.*, which
            // read loops over by this count.
            properties.setProperty("tracks", String.valueOf(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                AudioItem item = playlist.tracks.get(i);
                String track = "track." + i + ".";
                put(properties, track + "title", item.title);
                put(properties, track + "path", item.path);
                put(properties, track + "description", item.description);
                put(properties, track + "type", item.type);
            }
            // MODE_PRIVATE replaces any existing file with this name rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
                // Unlike read, a write has no cancel check, so a write that was cancelled still
                // stores the whole file and its state stays CANCELLED.
                finish(PlaylistStoreState.DONE);
            } catch (IOException e) {
                finish(PlaylistStoreState.FAILED);
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            write(context, filename);
        }

        boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        boolean isFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        boolean hasFailed() {
            return isFailed();
        }

        boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        boolean isLoading() {
            return state == PlaylistStoreState.LOADING;
        }

        boolean isSaving() {
            return state == PlaylistStoreState.SAVING;
        }

        /**
         * False once the store is DONE, FAILED or CANCELLED.
         */
        boolean isRunning() {
            return isLoading() || isSaving();
        }
    }

    /**
     * Audioplayer_1588681808_bd0949c480_PlaylistManager's names for PlaylistStore.
     */
    static class FileIo extends PlaylistStore {

        /**
         * Lets callers write FileIo.State.CANCELLED for the store's CANCELLED value.
         */
        interface State {
            PlaylistStoreState CANCELLED = PlaylistStoreState.CANCELLED;
        }

        FileIo() {
        }

        FileIo(Playlist playlist) {
            super(playlist);
        }

        /**
         * This overload does no I/O; it returns the playlist held from the last read, unlike
         * read(Context, String).
         */
        Playlist read(Context context) {
            return createPlaylist(context);
        }

        boolean isInvalid() {
            return isFailed();
        }

        boolean isReading() {
            return isLoading();
        }

        boolean isWriting() {
            return isSaving();
        }
    }

    /**
     * Builds the expanded form of a playlist: the managers set its properties, then add the
     * tracks. The builder is the playlist it builds.
     */
    static class PlaylistBuilder extends Playlist {

        private enum Stage {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * Volatile so that a cancel made on another thread is seen by the adding loop and by
         * build.
         */
        private volatile Stage stage = Stage.PENDING;

        /**
         * The first manager hands the base's source as the second string and sets the name after;
         * the others hand the name.
         */
        PlaylistBuilder(String id, String nameOrSource) {
            super(id, nameOrSource);
            // Both name and source start as the second argument; a caller that passes the source
            // must set name afterwards.
            source = nameOrSource;
        }

        /**
         * Each track becomes an AudioItem; a cancel stops the adding.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A builder that is already cancelled stays CANCELLED, and the loop below then adds
            // nothing.
            if (!isCancelled()) {
                stage = Stage.RUNNING;
            }
            // titles, descriptions and trackTypes are indexed alongside files and need at least
            // files.length entries; for example, three files read indices 0 to 2 of every array.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Each file becomes the AudioItem's path, in the same argument order that the
                // store uses when reading.
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The playlist, or null once cancelled.
         */
        Playlist build() {
            // Cancellation is checked only at call time; a cancel after a successful build makes
            // later builds return null, but the playlist already returned stays as it was.
            if (isCancelled()) {
                return null;
            }
            stage = Stage.DONE;
            return this;
        }

        Playlist create() {
            return build();
        }

        void cancel() {
            stage = Stage.CANCELLED;
        }

        boolean isCancelled() {
            return stage == Stage.CANCELLED;
        }

        boolean isPending() {
            return stage == Stage.PENDING;
        }

        boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        boolean isExpanding() {
            return isRunning();
        }
    }

    /**
     * Audioplayer_1588681808_bd0949c480_PlaylistManager's name for PlaylistBuilder.
     */
    static class Expander extends PlaylistBuilder {

        Expander(String id, String name) {
            super(id, name);
        }
    }
}
