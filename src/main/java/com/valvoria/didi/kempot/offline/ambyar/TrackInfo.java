package com.valvoria.didi.kempot.offline.ambyar;

/**
 * The tags of a track that its info dialog shows.
 */
class TrackInfo {
    String artist = "";
    String album = "";
    String genre = "";
}
