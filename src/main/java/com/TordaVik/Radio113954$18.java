package com.TordaVik;

import android.widget.Toast;

	// Reports that track information could not be fetched.
	final class Radio113954$18 implements Runnable {
	
		private final Radio113954 radio113954;
	    
	    Radio113954$18(Radio113954 radio113954) {
			this.radio113954 = radio113954;
	    }
	    
	    @Override
	    public final void run() {
	
	    	// Remove the progress indicator.
	        radio113954.removeDialog(3);
	        // Only the progress dialog is removed. The track info fields and dialog 2 are left as
	        // they were.
	        Toast.makeText(radio113954, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
