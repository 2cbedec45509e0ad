package com.valvoria.didi.kempot.offline.ambyar;

import android.widget.Toast;

final class Audioplayer_1602090390_c378145a53_InfoFailedRunnable implements Runnable
{
final Audioplayer_1602090390_c378145a53 outer;


Audioplayer_1602090390_c378145a53_InfoFailedRunnable(final Audioplayer_1602090390_c378145a53 paramAudioplayer_1602090390_c378145a)
  {
    this.outer = paramAudioplayer_1602090390_c378145a;
  }

  public final void run()
  {
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
