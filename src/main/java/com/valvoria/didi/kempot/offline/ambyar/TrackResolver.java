/*
 * Passes resolve straight to MetadataLoader.load; its Listener turns loaded tags into onResolved,
 * and turns errors into onMessage with the path as the message and the error code as the type.
 */
package com.valvoria.didi.kempot.offline.ambyar;

/**
 * The second player's names for MetadataLoader.
 */
final class TrackResolver {

    interface Listener extends MetadataLoader.Listener {
        void onResolved(ResolvedTrack track);

        void onMessage(String message, int type);

        @Override
        default void onLoaded(TrackMetadata metadata) {
            onResolved(metadata);
        }

        @Override
        default void onError(String path, int error) {
            onMessage(path, error);
        }
    }

    private TrackResolver() {
    }

    static boolean resolve(String path, Listener listener) {
        return MetadataLoader.load(path, listener);
    }
}
