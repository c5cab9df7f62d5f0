/*
 * Track-info callback for one AudioItem that removes dialog 3 and fills the outer activity's info
 * fields from the item and the returned TrackInfo. It then sets trackInfoShown and shows dialog 2.
 */
package com.TordaVik;

final class Shoutcastradio_1579122974_019ae76ab7$16 implements TrackInfoCallback {

	final Shoutcastradio_1579122974_019ae76ab7 outer;

	private final AudioItem item;

	Shoutcastradio_1579122974_019ae76ab7$16(Shoutcastradio_1579122974_019ae76ab7 p1, AudioItem item) {
		this.outer = p1;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo data) {
		this.outer.removeDialog(3);

		Shoutcastradio_1579122974_019ae76ab7.access$5200(this.outer);

		this.outer.infoItemTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with the track title, artist and album blanked.
		if (data != null) {
			this.outer.infoTrackTitle = data.title;
			this.outer.infoTrackArtist = data.artist;
			this.outer.infoTrackAlbum = data.album;
		} else {
			this.outer.infoTrackTitle = "";
			this.outer.infoTrackArtist = "";
			this.outer.infoTrackAlbum = "";
		}
		// The comment field is always blanked, because TrackInfo is not read for it.
		this.outer.infoTrackComment = "";
		this.outer.infoItemDescription = this.item.description;

		// The info fields are filled before this call and before showDialog(2), so the dialog is
		// built from the values for this item.
		Shoutcastradio_1579122974_019ae76ab7.access$5000(this.outer);

		this.outer.trackInfoShown = true;

		Shoutcastradio_1579122974_019ae76ab7.access$5400(this.outer);

		this.outer.showDialog(2);
	}
}
