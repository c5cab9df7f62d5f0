/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a toast with duration 1,
 * which is Toast.LENGTH_LONG.
 */
package com.TordaVik;

import android.widget.Toast;

final class Radio121887$18 implements Runnable
{
    final Radio121887 radio;

    Radio121887$18(Radio121887 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
