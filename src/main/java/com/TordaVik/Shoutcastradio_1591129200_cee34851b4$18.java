/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.TordaVik;

import android.widget.Toast;

final class Shoutcastradio_1591129200_cee34851b4$18 implements Runnable {
   final Shoutcastradio_1591129200_cee34851b4 this$0;

   Shoutcastradio_1591129200_cee34851b4$18(Shoutcastradio_1591129200_cee34851b4 activity) {
      this.this$0 = activity;
   }

   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
