package com.valvoria.didi.kempot.offline.ambyar;

final class Audioplayer_1602090390_c378145a53_ItemCallback implements TrackResolver.Listener {
final Audioplayer_1602090390_c378145a53 outer;
final AudioItem item;


Audioplayer_1602090390_c378145a53_ItemCallback(final Audioplayer_1602090390_c378145a53 paramAudioplayer_1602090390_c378145a, final AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1602090390_c378145a;
    this.item = paramAudioItem;
  }

  @Override
public final void onResolved(final ResolvedTrack result) {
		// Forwards the result together with the item this callback was created for.
		Audioplayer_1602090390_c378145a53.access$3300(this.outer, this.item, result);
	}

  @Override
public final void onMessage(String message, int type) {
		// Only message types -3 and -1 are kept; all others are dropped.
		if (type == -3 || type == -1) {
			this.outer.statusMessage = message;
		}
	}
}
