/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast on the outer object.
 */
package com.TordaVik;

import android.widget.Toast;

final class Radio113956$18 implements Runnable {
  final Radio113956 this$0;

    Radio113956$18(Radio113956 param1)
  {
    this.this$0=param1;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
