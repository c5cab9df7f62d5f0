/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched; it changes
 * no other player state.
 */
package com.TordaVik;

import android.widget.Toast;

final class Shoutcastradio_Player$18 implements Runnable {
		final Shoutcastradio_Player outer;
		Shoutcastradio_Player$18(Shoutcastradio_Player parent)
		{
			outer = parent;
		}
        @Override
        public final void run() {
        	outer.removeDialog(3);

        	Toast.makeText(outer, 
        			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
	}
