/*
 * Forwards the fetched result for one audio item to the radio screen. It also records the URL of
 * any page whose fetch reported status -1 or -3.
 */
package com.TordaVik;

final class TrackDownloadListener implements HtmlFetchTask.DataListener
{
	final AudioItem item;

	final Radio113747 radio;

	TrackDownloadListener(Radio113747 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onUrlStatus(String url, int songChange)
	{
		if ((songChange == -3) || (songChange == -1))
		{
			radio.lastBadPageUrl = url;
		}
	}

	@Override
	public final void onResult(final TrackResult downloadedTrackInfo)
	{
		radio.handleTrackResult(item, downloadedTrackInfo);
	}
}
