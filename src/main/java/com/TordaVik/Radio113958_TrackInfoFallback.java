/*
 * Swaps dialog 3 for dialog 2, showing only the item's own title and description with every other
 * track-info field empty.
 */
package com.TordaVik;

/**
 * Shows the track info dialog with only the item's own title and description.
 *
 */
final class Radio113958_TrackInfoFallback implements Runnable
{
	final Radio113958 radio;
	final AudioItem item;

	Radio113958_TrackInfoFallback(Radio113958 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		radio.resetTrackInfo();
		// Unlike the info-loaded callback, this prepares the dialog before the fields are filled.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
