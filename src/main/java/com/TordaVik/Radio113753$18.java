/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a Toast on
 * Radio113753.
 */
package com.TordaVik;

import android.widget.Toast;

final class Radio113753$18 implements Runnable {
    final /* synthetic */ Radio113753 radio;

    Radio113753$18(Radio113753 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        Radio113753 radio = this.radio;
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
