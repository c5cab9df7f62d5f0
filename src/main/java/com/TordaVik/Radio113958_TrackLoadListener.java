package com.TordaVik;

/**
 * Receives the result of fetching the data of a track.
 *
 */
final class Radio113958_TrackLoadListener implements HtmlFetchTask.DataListener
{
	final Radio113958 radio;
	final AudioItem item;

	Radio113958_TrackLoadListener(Radio113958 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackResult result)
	{
		// Passes the item along with the result so the info shown matches the track that was
		// requested.
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Remember the returned HTML for these status codes:
		if (status == -3 || status == -1)
		{
			// Only the most recent HTML is kept; other status codes leave lastBadHtml unchanged.
			radio.lastBadHtml = html;
		}
	}
}
