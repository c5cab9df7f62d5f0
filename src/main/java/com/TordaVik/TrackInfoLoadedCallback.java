/*
 * Fills the radio's track info fields when info for an item arrives, taking artist, album and year
 * from the result or blanking them when it is null, then replaces dialog 3 with dialog 2.
 */
package com.TordaVik;

final class TrackInfoLoadedCallback implements InfoCallback
{
	final AudioItem item;

	final Radio113747 radio;

	TrackInfoLoadedCallback(Radio113747 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with those fields left blank.
		if (trackInfo != null)
		{
			radio.trackInfoArtist =  trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showAlbumArt();
		radio.showingTrackInfo = true;
		radio.hideDialog();
		radio.showDialog(2);
	}
}
