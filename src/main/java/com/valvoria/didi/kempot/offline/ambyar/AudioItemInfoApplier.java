/*
 * Runnable that refreshes the player's track details from an audio item alone: it closes dialog 3
 * and any track-info dialog, clears the error message, fills in the title and path, composes the
 * details and shows dialog 2.
 */
package com.valvoria.didi.kempot.offline.ambyar;

final class AudioItemInfoApplier implements Runnable {
    final Audioplayer_1588681808_bd0949c480 player;
    final AudioItem audioItem;

    AudioItemInfoApplier(Audioplayer_1588681808_bd0949c480 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        player.removeDialog(3);

        player.dropTrackInfoDialog();
        player.clearErrorMessage();
        player.trackTitle = audioItem.title;
        // Artist, album, genre and note are blanked here, so nothing from a previously shown track
        // survives into the composed details.
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackNote = "";
        player.trackPath = audioItem.path;
        player.composeTrackDetails();
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
