package com.TordaVik;

	// Shows the track info dialog with the item's own details only.
	final class Radio113954$17 implements Runnable {
	
		private final Radio113954 radio113954;
		private final AudioItem item;
	    
	    Radio113954$17(Radio113954 radio113954, AudioItem item) {
			this.radio113954 = radio113954;
			this.item = item;
	    }
	    
	    @Override
	    public final void run() {
	
	    	// Remove the progress indicator.
	        radio113954.removeDialog(3);
	    	Radio113954.access$5200(radio113954);
			
	    	// Unlike the info callback, this is called before the fields are filled.
	    	Radio113954.access$5400(radio113954);
			
	    	// Get item info; no track details are available.
	    	radio113954.trackInfoTitle = item.title;
	    	radio113954.trackInfoArtist = "";
	    	radio113954.trackInfoAlbum = "";
	    	radio113954.trackInfoYear = "";
			
			radio113954.trackInfoShoutcast = "";
	    	radio113954.trackInfoDescription = item.description;
			Radio113954.access$5000(radio113954);
			
	    	// Show the track info dialog.
	    	radio113954.showingTrackInfo = true;
	        radio113954.showDialog(2);
	    }
	}
