/*
 * Removes dialog 3 and tells the user in a long toast that track info could not be obtained.
 */
package com.TordaVik;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
	final Radio113747 radio;

	UnableToGetInfoRunnable(Radio113747 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
