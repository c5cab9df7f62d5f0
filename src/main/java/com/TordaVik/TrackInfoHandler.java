/*
 * Callback that fills the activity's track fields once track info arrives: title and link come
 * from the item, artist, album and details from the TrackInfo or empty when it is null, and
 * comment is always cleared. After dismissing dialog 3, it marks info loaded and shows dialog 2.
 */
package com.TordaVik;

final class TrackInfoHandler implements InfoCallback {
	TrackInfoHandler(Shoutcastradio_1604156317_58cbee506b activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	private final Shoutcastradio_1604156317_58cbee506b outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Shoutcastradio_1604156317_58cbee506b.access$5200(outer);
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackDetails = trackInfo.details;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackDetails = "";
		}
		outer.trackComment = "";
		outer.trackLink = item.link;
		Shoutcastradio_1604156317_58cbee506b.access$5000(outer);
		outer.trackInfoLoaded = true;
		Shoutcastradio_1604156317_58cbee506b.access$5400(outer);
		outer.showDialog(2);
	}
}
