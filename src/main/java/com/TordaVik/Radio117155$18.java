/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.TordaVik;

import android.widget.Toast;

final class Radio117155$18 implements Runnable {
	final Radio117155 this$0;

	Radio117155$18(Radio117155 radio117155) {
		this.this$0 = radio117155;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
