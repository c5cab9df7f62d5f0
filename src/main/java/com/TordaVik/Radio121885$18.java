/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.TordaVik;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Radio121885 activity;

	TrackInfoErrorTask (Radio121885 radio121885) {
        this.activity = radio121885;
    }

    @Override
    public final void run () {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
