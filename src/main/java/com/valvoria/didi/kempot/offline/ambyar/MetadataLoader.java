package com.valvoria.didi.kempot.offline.ambyar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags. Blocks, so call it off the UI thread.
 */
final class MetadataLoader {
    /**
     * No file at the path, or a path the retriever does not take.
     */
    static final int ERROR_NOT_FOUND = -1;
    /**
     * A file the retriever cannot read.
     */
    static final int ERROR_UNREADABLE = -3;

    interface Listener {
        void onLoaded(TrackMetadata metadata);

        void onError(String path, int error);
    }

    private MetadataLoader() {
    }

    /**
     * Tells the listener of the tags or of the error, and returns whether the tags were read.
     */
    static boolean load(String path, Listener listener) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata metadata = new TrackMetadata();
        int error = 0;
        try {
            retriever.setDataSource(path);
            metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        } catch (IllegalArgumentException e) {
            error = ERROR_NOT_FOUND;
        } catch (RuntimeException e) {
            error = ERROR_UNREADABLE;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to release.
            }
        }
        if (error != 0) {
            listener.onError(path, error);
            return false;
        }
        listener.onLoaded(metadata);
        return true;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
