/*
 * Closes dialog 3 on the player and shows a long toast with the unable_to_get_track_info message.
 */
package com.TordaVik;

import android.widget.Toast;

final class Shoutcastradio_Player$18 implements
		Runnable {
	final /* synthetic */ Shoutcastradio_Player this$0;

	Shoutcastradio_Player$18(Shoutcastradio_Player player) {
		this$0 = player;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast
				.makeText(this$0, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
