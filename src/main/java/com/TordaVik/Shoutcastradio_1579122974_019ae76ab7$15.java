/*
 * Download listener bound to one AudioItem that passes a loaded result back to the outer activity
 * for that item, and on an error code of -1 or -3 only stores the message in the activity's
 * errorMessage.
 */
package com.TordaVik;

final class Shoutcastradio_1579122974_019ae76ab7$15 implements AudioItemLoader.DownloadListener {

	final Shoutcastradio_1579122974_019ae76ab7 outer;

	private final AudioItem item;

	Shoutcastradio_1579122974_019ae76ab7$15(Shoutcastradio_1579122974_019ae76ab7 p1, AudioItem item) {
		this.outer = p1;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult data) {
		Shoutcastradio_1579122974_019ae76ab7.access$3100(this.outer, this.item, data);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		// Error codes other than -3 and -1 are ignored and leave errorMessage as it was.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.errorMessage = errorMsg;
		}
	}
}
