/*
 * Forwards a fetched TrackResult for the captured AudioItem to handleTrackResult; only errors -3
 * and -1 keep the returned HTML in lastBadHtml.
 */
package com.TordaVik;

final class Radio117155$15 implements HtmlFetchTask.DataListener {
	final Radio117155 this$0;
	final AudioItem val$item;

	Radio117155$15(Radio117155 radio117155, AudioItem itemAudioItem) {
		this.this$0 = radio117155;
		this.val$item = itemAudioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		this$0.handleTrackResult(this.val$item, result);
	}

	@Override
	public final void onError(String html, int error) {
		if ((error == -3) || (error == -1)) {
			this.this$0.lastBadHtml = html;
		}
	}
}
