/*
 * Passes an HtmlFetchTask result for one AudioItem to the activity; on error codes -3 or -1 it
 * keeps the returned html in lastBadHtml, and other codes are ignored.
 */
package com.TordaVik;

final class TrackLoadListener implements HtmlFetchTask.DataListener {
	final Radio121885 activity;
	final AudioItem item;

	TrackLoadListener(Radio121885 radio121885, AudioItem audioItem) {
		this.activity = radio121885;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		this.activity.onTrackInfoLoaded(this.item, trackResult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastBadHtml = html;
		}
	}
}
