package com.TordaVik;

	// Callback for fetching track information.
	final class Radio113954$16 implements InfoCallback {
	
		private final Radio113954 radio113954;
		private final AudioItem item;
	    
	    Radio113954$16(Radio113954 radio113954, AudioItem item) {
			this.radio113954 = radio113954;
			this.item = item;
	    }
	    
	    @Override
	    public final void onInfo(TrackInfo info) {
	
	    	// Remove the progress indicator.
	        radio113954.removeDialog(3);
	    	Radio113954.access$5200(radio113954);
	    	
	    	// Get item info and information about current track (if any) from the retrieved info.
		    radio113954.trackInfoTitle = item.title;
			
	    	// Without info, artist, album and year are blanked so values from an earlier track do
	    	// not show.
	    	if (info != null) {
	    		radio113954.trackInfoArtist = info.artist;
	    		radio113954.trackInfoAlbum = info.album;
	    		radio113954.trackInfoYear = info.year;
	    	} else {
	    		radio113954.trackInfoArtist = "";
	    		radio113954.trackInfoAlbum = "";
	    		radio113954.trackInfoYear = "";
	    	}
			
			// Title and description always come from the item. Every field is set before dialog 2
			// is shown.
			radio113954.trackInfoShoutcast = "";
	    	radio113954.trackInfoDescription = item.description;
			Radio113954.access$5000(radio113954);
			
	    	// Show the track info dialog.
	    	radio113954.showingTrackInfo = true;
	    	Radio113954.access$5400(radio113954);
	        radio113954.showDialog(2);
	    }
	}
