/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.TordaVik;

import android.widget.Toast;

final class Radio121886$UnableToGetInfoRunnable implements Runnable {

    Radio121886$UnableToGetInfoRunnable(Radio121886 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio121886 owner;
}
