/*
 * Closes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.TordaVik;

import android.widget.Toast;

final class Shoutcastradio_1604156187_05ab488471$18
    implements Runnable
{
    final Shoutcastradio_1604156187_05ab488471 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1604156187_05ab488471$18(Shoutcastradio_1604156187_05ab488471 activity)
    {
        this$0 = activity;
    }
}
