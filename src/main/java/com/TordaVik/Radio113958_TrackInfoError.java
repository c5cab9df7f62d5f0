package com.TordaVik;

import android.widget.Toast;

/**
 * Shows an error if track info could not be retrieved.
 *
 */
final class Radio113958_TrackInfoError implements Runnable
{
	final Radio113958 radio;

	Radio113958_TrackInfoError(Radio113958 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed on failure as well; radio serves as the toast's context.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
