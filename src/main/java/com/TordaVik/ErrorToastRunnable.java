/*
 * Runnable that dismisses dialog 3 on the given activity and then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.TordaVik;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	ErrorToastRunnable(Shoutcastradio_1604156317_58cbee506b activity) {
		this.outer = activity;
	}
	private final Shoutcastradio_1604156317_58cbee506b outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
