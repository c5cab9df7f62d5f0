package com.TordaVik;

/**
 * Runnable that shows the info dialog for one AudioItem without track data. It removes dialog 3,
 * fills only the item title and description (all track fields blank), sets trackInfoShown and
 * shows dialog 2.
 */
final class Shoutcastradio_1579122974_019ae76ab7$17 implements Runnable {

	final Shoutcastradio_1579122974_019ae76ab7 outer;

	private final AudioItem item;

	Shoutcastradio_1579122974_019ae76ab7$17(Shoutcastradio_1579122974_019ae76ab7 p1, AudioItem item) {
		this.outer = p1;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Shoutcastradio_1579122974_019ae76ab7.access$5200(this.outer);

		// Unlike the TrackInfo callback, access$5400 runs here before the info fields are filled.
		Shoutcastradio_1579122974_019ae76ab7.access$5400(this.outer);
		this.outer.infoItemTitle = this.item.title;
		this.outer.infoTrackTitle = "";
		this.outer.infoTrackArtist = "";
		this.outer.infoTrackAlbum = "";
		this.outer.infoTrackComment = "";
		this.outer.infoItemDescription = this.item.description;

		Shoutcastradio_1579122974_019ae76ab7.access$5000(this.outer);

		this.outer.trackInfoShown = true;

		this.outer.showDialog(2);
	}
}
