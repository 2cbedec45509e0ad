/*
 * Runnable that opens dialog 2 for one AudioItem showing only its title and path, after removing
 * dialog 3 and any earlier info dialog.
 */
package com.valvoria.didi.kempot.offline.ambyar;

final class Audioplayer_1602090390_c378145a53_ItemInfoRunnable implements Runnable
{
final Audioplayer_1602090390_c378145a53 player;
final AudioItem item;


Audioplayer_1602090390_c378145a53_ItemInfoRunnable(final Audioplayer_1602090390_c378145a53 player, final AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  public final void run()
  {
    this.player.removeDialog(3);
    this.player.dropInfoDialog();
    this.player.clearStatusMessage();
    this.player.infoTitle = this.item.title;
    // Artist, album, genre and comment are emptied so values from an earlier item do not appear.
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoGenre = "";
    this.player.infoComment = "";
    this.player.infoPath = this.item.path;
    this.player.composeInfoDetails();
    this.player.infoDialogShown = true;
    this.player.showDialog(2);
  }
}
