/*
 * Receives the tags of a track as a TrackInfo.
 */
package com.valvoria.didi.kempot.offline.ambyar;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
