/*
 * Shows dialog 2 with track info taken only from the item's title and description, with all other
 * fields blank, after removing dialog 3 and pending query and close messages.
 */
package com.TordaVik;

final class EmptyTrackInfoTask implements Runnable {
	final Radio121885 activity;
	final AudioItem item;

	EmptyTrackInfoTask(Radio121885 radio121885, AudioItem audioItem) {
		this.activity = radio121885;
		this.item = audioItem;
	}

	@Override
	public final void run() {

		this.activity.removeDialog(3);
		this.activity.removeQueryMessages();

		this.activity.removeCloseTrackInfoMessage();

		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.refreshTrackInfo();

		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
