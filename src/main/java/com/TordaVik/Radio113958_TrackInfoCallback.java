/*
 * Handles loaded track info by closing dialog 3, filling the radio's track-info fields from the
 * item and the result, then preparing and showing dialog 2.
 */
package com.TordaVik;

/**
 * Shows the track info dialog once the track info has been loaded.
 *
 */
final class Radio113958_TrackInfoCallback implements InfoCallback
{
	final Radio113958 radio;
	final AudioItem item;

	Radio113958_TrackInfoCallback(Radio113958 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		radio.removeDialog(3);

		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than left unset.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;

		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
