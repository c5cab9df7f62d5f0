/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a toast; 1 is the value of
 * Toast.LENGTH_LONG.
 */
package com.TordaVik;

import android.widget.Toast;

final class Radio113953$18 implements Runnable
{
    final Radio113953 outer;

    Radio113953$18(Radio113953 radio113953)
    {
        outer = radio113953;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
