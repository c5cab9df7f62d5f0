/*
 * Fills the player's track-info fields for one AudioItem and then shows dialog 2 after removing
 * dialog 3. The title and URL always come from the item, and notes are always cleared. When info
 * is null, artist, album and summary become empty strings.
 */
package com.TordaVik;

	final class Shoutcastradio_Player$16 implements InfoCallback {
		final Shoutcastradio_Player outer;
		Shoutcastradio_Player$16(
				Shoutcastradio_Player parent, AudioItem audi)
		{ 
			outer = parent;
			item = audi;
			}
		AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo info) {
        	outer.removeDialog(3);
        	outer.resetSocketThreadIfUnitialized();
        	outer.infoTitle = item.title;
        	if (info != null)
        	{
            	outer.infoArtist = info.artist;
            	outer.infoAlbum = info.album;
            	outer.infoSummary = info.summary;
        	}
        	else
        	{
            	outer.infoArtist = "";
            	outer.infoAlbum = "";
            	outer.infoSummary = "";
        	}
        	outer.infoNotes = "";
    		outer.infoUrl = item.url;
    		outer.loadAlbumArtFromTrackInfo();
    		outer.showingTrackInfo = true;
    		outer.hideProgressBar();
    		outer.showDialog(2);

        }
	}
