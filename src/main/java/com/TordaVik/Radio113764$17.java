/*
 * Runnable that closes dialog 3 and fills the radio's track info fields with only the item's title
 * and description, leaving every other field empty. It then refreshes the view and shows dialog 2,
 * the same sequence used for a null track result.
 */
package com.TordaVik;

final class Radio113764$17 implements Runnable {
	
	final Radio113764 radio;
	final AudioItem item;
	
	Radio113764$17(Radio113764 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Show the item's title and description without track details
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlaying();
		radio.showingTrackInfo = true;		
		radio.refreshTrackInfoView();
		radio.showDialog(2);
	}
}
