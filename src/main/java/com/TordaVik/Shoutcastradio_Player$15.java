/*
 * Passes the track data fetched for one AudioItem to the player's handleTrackResult.
 */
package com.TordaVik;

/**
 * Receives the track data requested for an item.
 */
	final class Shoutcastradio_Player$15 implements HtmlFetchTask.DataListener{
		final Shoutcastradio_Player outer;
		Shoutcastradio_Player$15(
				Shoutcastradio_Player parent, AudioItem audi)
		{ 
			outer = parent;
			item = audi;
		}
		AudioItem item;
		
        @Override
        public final void onResult(TrackResult info) {
    		outer.handleTrackResult(item, info);
        }

        @Override
        public final void onStatus(String message, int status) {
        	// Only statuses -3 and -1 store their message in trackDataError; any other status is
        	// ignored.
        	if ((status == -3) ||
        		(status == -1))
    			outer.trackDataError = message;

        }
	}
