/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.TordaVik;

import android.widget.Toast;

final class Radio113766$18 implements Runnable {
  final Radio113766 radio;

  Radio113766$18(Radio113766 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {

    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
