/*
 * When track info arrives for the captured audio item, this callback closes dialog 3, fills the
 * player's info fields and opens dialog 2.
 */
package com.TordaVik;

final class Shoutcastradio_Player$16 implements
		InfoCallback {
	final /* synthetic */ Shoutcastradio_Player this$0;

	final /* synthetic */ AudioItem val$a;

	Shoutcastradio_Player$16(Shoutcastradio_Player player,
			AudioItem audioItem) {
		this$0 = player;
		val$a = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Shoutcastradio_Player.access$5200(this$0);
		this$0.infoTitle = val$a.title;
		// A null info leaves artist, album and genre empty; title and description always come from
		// the audio item.
		if (info != null) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment field is cleared in every case.
		this$0.infoComment = "";
		this$0.infoDescription = val$a.description;
		Shoutcastradio_Player.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Shoutcastradio_Player.access$5400(this$0);
		this$0.showDialog(2);
	}
}
