/*
 * Listener that fills the player's info fields for one AudioItem from a TrackInfo result, then
 * opens dialog 2 after removing dialog 3 and any earlier info dialog.
 */
package com.valvoria.didi.kempot.offline.ambyar;

final class Audioplayer_1602090390_c378145a53_ItemInfoCallback implements TrackInfoListener
{
final Audioplayer_1602090390_c378145a53 player;
final AudioItem item;


Audioplayer_1602090390_c378145a53_ItemInfoCallback(final Audioplayer_1602090390_c378145a53 player, final AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo info)
  {
    this.player.removeDialog(3);
    this.player.dropInfoDialog();
    this.player.infoTitle = this.item.title;
    // A null info yields empty artist, album and genre, so the dialog still shows the item's title
    // and path.
    if (info != null)
    {
      this.player.infoArtist = info.artist;
      this.player.infoAlbum = info.album;
      this.player.infoGenre = info.genre;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
    }
    this.player.infoComment = "";
    this.player.infoPath = this.item.path;
    // Details are composed once every info field is set, and before the dialog is shown.
    this.player.composeInfoDetails();
    this.player.infoDialogShown = true;
    this.player.clearStatusMessage();
    this.player.showDialog(2);
  }
}
