/*
 * Runs when track info could not be fetched: it closes dialog 3 and shows a toast with the
 * unable_to_get_track_info message.
 */
package com.TordaVik;

import android.widget.Toast;

final class Shoutcastradio_1579123032_2d95caebec$18 implements Runnable {

    final Shoutcastradio_1579123032_2d95caebec activity;

     Shoutcastradio_1579123032_2d95caebec$18(Shoutcastradio_1579123032_2d95caebec activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
