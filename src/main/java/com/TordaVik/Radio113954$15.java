package com.TordaVik;

	// Data listener for fetching track information.
	final class Radio113954$15 implements HtmlFetchTask.DataListener {
	
		private final Radio113954 radio113954;
		private final AudioItem item;
	
	    Radio113954$15(Radio113954 radio113954, AudioItem item) {
			this.radio113954 = radio113954;
			this.item = item;
	    }
	
	    /**
	     * Called when track data is available.
	     * @param trackResult The fetched track result.
	     */
	    @Override
	    public final void onTrackResult(TrackResult trackResult) {
			// Passes the result on together with the item captured at construction.
			Radio113954.access$3100(this.radio113954, this.item, trackResult);
	    }
		
	    // Keeps the fetched text for status codes -3 and -1.
		@Override
		public final void onError(String htmlResult, int status) {
			// Only statuses -3 and -1 keep the fetched text. Any other status is ignored and
			// lastBadHtml keeps its earlier value.
			switch (status) {
		    case -3:
		    case -1:
		    	radio113954.lastBadHtml = htmlResult;
		    }
		}
	}
