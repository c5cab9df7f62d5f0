/*
 * Passes a track download result for its audio item to Radio121888.access$3100, and on failure
 * codes -3 or -1 stores the failure text in radio.lastBadHtml.
 */
package com.TordaVik;

final class Radio121888$15 implements TrackLoader.DownloadListener {
	final Radio121888 radio;
	final AudioItem item;

	Radio121888$15(Radio121888 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
		
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		Radio121888.access$3100(radio, item, trackresult);
	}

	@Override
	public final void onFailed(String s, int i) {
		if (i == -3 || i == -1) {
			radio.lastBadHtml = s;
		}
	}
}
