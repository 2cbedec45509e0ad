/*
 * Runnable that, when run, removes the player's dialog 3 and shows a long toast saying that track
 * information could not be obtained.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.widget.Toast;

final class Audioplayer_1602090390_c378145a53_InfoFailedRunnable implements Runnable
{
final Audioplayer_1602090390_c378145a53 player;


Audioplayer_1602090390_c378145a53_InfoFailedRunnable(final Audioplayer_1602090390_c378145a53 player)
  {
    this.player = player;
  }

  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
