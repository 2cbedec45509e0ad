package com.valvoria.didi.kempot.offline.ambyar;

final class Audioplayer_1602090390_c378145a53_ItemInfoRunnable implements Runnable
{
final Audioplayer_1602090390_c378145a53 outer;
final AudioItem item;


Audioplayer_1602090390_c378145a53_ItemInfoRunnable(final Audioplayer_1602090390_c378145a53 paramAudioplayer_1602090390_c378145a, final AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1602090390_c378145a;
    this.item = paramAudioItem;
  }

  /**
   * Same steps as the track info callback but with no track info: only title and path are filled
   * in, and the other fields are cleared.
   */
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1602090390_c378145a53.access$5300(this.outer);
    Audioplayer_1602090390_c378145a53.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1602090390_c378145a53.access$5100(this.outer);
    this.outer.infoDialogShown = true;
    this.outer.showDialog(2);
  }
}
