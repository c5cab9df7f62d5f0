/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info message as
 * a toast with duration 1, which is Toast.LENGTH_LONG.
 */
package com.TordaVik;

import android.widget.Toast;

final class Shoutcastradio_1604156269_d55a98e0c3$18
    implements Runnable
{

    final Shoutcastradio_1604156269_d55a98e0c3 activity;

    Shoutcastradio_1604156269_d55a98e0c3$18(Shoutcastradio_1604156269_d55a98e0c3 shoutcastradio_1604156269_d55a98e0c1)
    {
        activity = shoutcastradio_1604156269_d55a98e0c1;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
