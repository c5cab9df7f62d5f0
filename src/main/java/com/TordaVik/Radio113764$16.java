/*
 * When track info arrives, closes the progress dialog and fills the radio's track info fields from
 * the item and the result. A null result gives empty artist, album and year. It then updates the
 * now-playing state, refreshes the view and opens the track info dialog.
 */
package com.TordaVik;

final class Radio113764$16 implements InfoCallback {
	
	final Radio113764 radio;
	final AudioItem item;
	
	Radio113764$16(Radio113764 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the progress dialog, dialog 2 shows the track info
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlaying();
		radio.showingTrackInfo = true;		
		radio.refreshTrackInfoView();
		radio.showDialog(2);
	}
}
