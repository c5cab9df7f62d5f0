/*
 * Receives fetch results for one audio item: a result is passed to the activity together with that
 * item, while a status message is stored as the activity's track-info error only for codes -3 and
 * -1; other codes are dropped.
 */
package com.TordaVik;

final class ItemDataListener implements HtmlFetchTask.DataListener {
	final AudioItem item;

	ItemDataListener(Shoutcastradio_1604156317_58cbee506b activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	private final Shoutcastradio_1604156317_58cbee506b outer;

	@Override
	public final void onResult(TrackResult trackPageResult) {
		Shoutcastradio_1604156317_58cbee506b.access$3100(outer, item, trackPageResult);
	}

	@Override
	public final void onStatus(String result,
			int code) {
		if (code == -3
				|| code == -1) {
			// Only these result codes keep their message
			outer.trackInfoError = result;
			}
		}
}
