package com.TordaVik;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Shoutcastradio_1579122974_019ae76ab7$18 implements Runnable {

	final Shoutcastradio_1579122974_019ae76ab7 outer;

	Shoutcastradio_1579122974_019ae76ab7$18(Shoutcastradio_1579122974_019ae76ab7 p1) {
		this.outer = p1;
		
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
