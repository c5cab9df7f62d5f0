/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.TordaVik;

import android.widget.Toast;

final class Radio113764$18 implements Runnable {

	final Radio113764 radio;
	
	Radio113764$18(Radio113764 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
