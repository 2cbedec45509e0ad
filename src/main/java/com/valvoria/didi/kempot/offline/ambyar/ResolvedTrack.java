package com.valvoria.didi.kempot.offline.ambyar;

/**
 * The second player's name for the tags MetadataLoader reads (TrackMetadata is one).
 */
class ResolvedTrack extends TrackInfo {
}
