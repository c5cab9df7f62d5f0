package com.TordaVik;

/**
 * Callback that removes dialog 3, fills radio's track-info fields from the item and the loaded
 * info, and then shows dialog 2.
 */
final class Radio121888$16 implements InfoCallback {
	final Radio121888 radio;
	final AudioItem item;

	Radio121888$16(Radio121888 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio121888.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left as empty strings.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio121888.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio121888.access$5400(radio);
		radio.showDialog(2);
	}
}
