package com.valvoria.didi.kempot.offline.ambyar;

/**
 * The tags MetadataLoader read from a track's file.
 */
final class TrackMetadata extends ResolvedTrack {
}
