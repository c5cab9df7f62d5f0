/*
 * Fills the activity's track-info fields from a TrackInfo lookup for one AudioItem and shows
 * dialog 2. A null TrackInfo leaves artist, album and year empty, while title and description
 * always come from the item. Dialog 3 and pending query messages are removed first, and the fields
 * are refreshed before the dialog opens.
 */
package com.TordaVik;

final class TrackInfoLoadedCallback
		implements InfoCallback {

	final Radio121885 activity;
	final AudioItem item;

	TrackInfoLoadedCallback (Radio121885 radio121885, AudioItem audioItem) {
		this.activity = radio121885;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		this.activity.removeDialog(3);

		this.activity.removeQueryMessages();

		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.refreshTrackInfo();

		this.activity.showingTrackInfo = true;

		this.activity.removeCloseTrackInfoMessage();
		this.activity.showDialog(2);
	}
}
