/*
 * Listener bound to one player and one AudioItem: a resolved track's metadata is applied to that
 * item through the player, and some messages become the player's status message.
 */
package com.valvoria.didi.kempot.offline.ambyar;

final class Audioplayer_1602090390_c378145a53_ItemCallback implements TrackResolver.Listener {
final Audioplayer_1602090390_c378145a53 player;
final AudioItem item;


Audioplayer_1602090390_c378145a53_ItemCallback(final Audioplayer_1602090390_c378145a53 player, final AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
public final void onResolved(final ResolvedTrack result) {
		this.player.applyMetadata(this.item, result);
	}

  @Override
public final void onMessage(String message, int type) {
		// Only unreadable and not-found messages are kept; other types are ignored, leaving any
		// earlier status message in place.
		if (type == MetadataLoader.ERROR_UNREADABLE || type == MetadataLoader.ERROR_NOT_FOUND) {
			this.player.statusMessage = message;
		}
	}
}
