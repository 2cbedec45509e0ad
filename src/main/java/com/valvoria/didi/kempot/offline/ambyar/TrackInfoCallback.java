/*
 * Receives fetched track info and shows it for the given audio item: it closes dialog 3 and any
 * track-info dialog, copies artist, album and genre when they are present, composes the details
 * and shows dialog 2.
 */
package com.valvoria.didi.kempot.offline.ambyar;

final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1588681808_bd0949c480 player;
    final AudioItem audioItem;

    TrackInfoCallback(Audioplayer_1588681808_bd0949c480 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo data) {
        player.removeDialog(3);
        player.dropTrackInfoDialog();
        player.trackTitle = audioItem.title;
        // Null data still opens the dialog, with empty artist, album and genre; the note is blank
        // either way.
        if (data != null) {
            player.trackArtist = data.artist;
            player.trackAlbum = data.album;
            player.trackGenre = data.genre;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        player.trackNote = "";
        player.trackPath = audioItem.path;
        player.composeTrackDetails();
        player.trackInfoShown = true;
        // Here the error message is cleared after the details are composed and the shown flag is
        // set.
        player.clearErrorMessage();
        player.showDialog(2);
    }
}
