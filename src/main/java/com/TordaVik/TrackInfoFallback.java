/*
 * Shows dialog 2 using only the item's own title and description, with artist, album, year and
 * shoutcast fields blanked, after removing dialog 3 and hiding the current dialog.
 */
package com.TordaVik;

final class TrackInfoFallback implements Runnable
{
	final AudioItem item;

	final Radio113747 radio;

	TrackInfoFallback(Radio113747 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.prepareTrackInfoDialog();
		radio.hideDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showAlbumArt();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
