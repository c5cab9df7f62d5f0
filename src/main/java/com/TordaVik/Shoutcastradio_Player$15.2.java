/*
 * Passes a track lookup result for the captured audio item to the player's access$3100, and stores
 * the error text as lastError only for codes -3 and -1.
 */
package com.TordaVik;

final class Shoutcastradio_Player$15 implements
		TrackLookup.DataListener {
	final /* synthetic */ Shoutcastradio_Player this$0;

	final /* synthetic */ AudioItem val$a;

	Shoutcastradio_Player$15(Shoutcastradio_Player player,
			AudioItem audioItem) {
		this$0 = player;
		val$a = audioItem;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		Shoutcastradio_Player.access$3100(this$0, val$a, trackResult);
	}

	@Override
	public final void onError(String error, int code) {
		// Errors with any other code are dropped without a trace.
		if (code == -3 || code == -1) {
			this$0.lastError = error;
		}

	}
}
