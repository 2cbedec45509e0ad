package com.valvoria.didi.kempot.offline.ambyar;

final class Audioplayer_1602090390_c378145a53_ItemInfoCallback implements TrackInfoListener
{
final Audioplayer_1602090390_c378145a53 outer;
final AudioItem item;


Audioplayer_1602090390_c378145a53_ItemInfoCallback(final Audioplayer_1602090390_c378145a53 paramAudioplayer_1602090390_c378145a, final AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1602090390_c378145a;
    this.item = paramAudioItem;
  }

  public final void onTrackInfo(TrackInfo paramTrack)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    Audioplayer_1602090390_c378145a53.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    // Without track info the fields are set to empty strings, so values from the previously shown
    // item are not displayed.
    if (paramTrack != null)
    {
      this.outer.infoArtist = paramTrack.artist;
      this.outer.infoAlbum = paramTrack.album;
      this.outer.infoGenre = paramTrack.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1602090390_c378145a53.access$5100(this.outer);
    // The flag is set before showDialog(2) is called.
    this.outer.infoDialogShown = true;
    Audioplayer_1602090390_c378145a53.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
