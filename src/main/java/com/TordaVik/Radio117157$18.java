/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.TordaVik;

import android.widget.Toast;

final class Radio117157$18 implements Runnable {
   final Radio117157 this$0;

   Radio117157$18(Radio117157 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
