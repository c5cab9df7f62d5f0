/*
 * Passes fetched track results to the radio for display. On error codes -3 and -1 it only keeps
 * the returned HTML in lastBadHtml, and other codes are ignored.
 */
package com.TordaVik;

final class Radio113764$15 implements TrackInfoFetcher.DataListener {

	final Radio113764 radio;
	final AudioItem item;
	
	Radio113764$15(Radio113764 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
