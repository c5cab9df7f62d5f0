/*
 * Fills the activity's track fields from an audio item alone, keeping title and link and emptying
 * artist, album, details and comment, after dismissing dialog 3; it then marks info loaded and
 * shows dialog 2.
 */
package com.TordaVik;

final class ShowItemRunnable implements Runnable {
	ShowItemRunnable(Shoutcastradio_1604156317_58cbee506b activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	private final Shoutcastradio_1604156317_58cbee506b outer;
	final AudioItem item;
	@Override
	public final void run() {
		outer.removeDialog(3);
		Shoutcastradio_1604156317_58cbee506b.access$5200(outer);
		Shoutcastradio_1604156317_58cbee506b.access$5400(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackDetails = "";
		outer.trackComment = "";
		outer.trackLink = item.link;
		Shoutcastradio_1604156317_58cbee506b.access$5000(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}

}
