package com.TordaVik;

/**
 * Removes dialog 3 and shows dialog 2 with only the item's title and description; every other
 * track-info field is blank. Unlike Radio121888$16, access$5400 runs before the fields are filled.
 */
final class Radio121888$17 implements Runnable {
	final Radio121888 radio;
	final AudioItem item;

	Radio121888$17(Radio121888 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
		
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio121888.access$5200(radio);
		Radio121888.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio121888.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
