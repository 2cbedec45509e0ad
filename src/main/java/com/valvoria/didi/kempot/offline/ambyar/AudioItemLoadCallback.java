/*
 * Forwards the outcome of loading an item's metadata to the player: loaded metadata goes to
 * applyMetadata together with the item that was requested, and selected failures leave the failing
 * path in the player's errorMessage.
 */
package com.valvoria.didi.kempot.offline.ambyar;

final class AudioItemLoadCallback implements MetadataLoader.Listener {

    final Audioplayer_1588681808_bd0949c480 player;
    final AudioItem audioItem;

    AudioItemLoadCallback(Audioplayer_1588681808_bd0949c480 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public void onLoaded(TrackMetadata metadata) {
        player.applyMetadata(audioItem, metadata);
    }

    @Override
    public void onError(String path, int error) {
        // only these two error codes are remembered
        if (error == MetadataLoader.ERROR_UNREADABLE || error == MetadataLoader.ERROR_NOT_FOUND) {
            // The stored message is the path, not the error code; any other code leaves
            // errorMessage as it was.
            player.errorMessage = path;
        }
    }
}
