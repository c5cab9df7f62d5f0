/*
 * Shows dialog 2 for one AudioItem using only its title and URL, with artist, album, summary and
 * notes cleared, after removing dialog 3 and hiding the progress bar.
 */
package com.TordaVik;

final class Shoutcastradio_Player$17 implements Runnable {
	final Shoutcastradio_Player outer;
	Shoutcastradio_Player$17(
			Shoutcastradio_Player parent, AudioItem audi)
	{ 
		outer = parent;
		item = audi;
		}
	AudioItem item;
	
	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.resetSocketThreadIfUnitialized();
		
		outer.hideProgressBar();
    	outer.infoTitle = item.title;
    	outer.infoArtist = "";
    	outer.infoAlbum = "";
    	outer.infoSummary = "";
    	outer.infoNotes = "";
		outer.infoUrl = item.url;
		outer.loadAlbumArtFromTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);

	}
}
