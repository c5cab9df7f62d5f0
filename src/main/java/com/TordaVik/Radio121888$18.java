package com.TordaVik;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
final class Radio121888$18 implements Runnable {
	final Radio121888 radio;

	Radio121888$18(Radio121888 radio1) {
		radio = radio1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
