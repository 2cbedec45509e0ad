package com.valvoria.didi.kempot.offline.ambyar;

/**
 * Told by the playlist managers of each playlist they load or expand. There is no playback yet,
 * so it keeps the playlist it is handed and nothing more.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
