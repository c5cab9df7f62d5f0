/*
 * Shows dialog 2 for the captured item with only its title and description, and clears artist,
 * album, genre and comment.
 */
package com.TordaVik;

final class Shoutcastradio_Player$17 implements
		Runnable {
	final /* synthetic */ Shoutcastradio_Player this$0;

	final /* synthetic */ AudioItem val$a;

	Shoutcastradio_Player$17(Shoutcastradio_Player player,
			AudioItem audioItem) {
		this$0 = player;
		val$a = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Shoutcastradio_Player.access$5200(this$0);
		// Unlike the info callback, access$5400 runs here before the fields are set, and
		// showingTrackInfo is set only after access$5000.
		Shoutcastradio_Player.access$5400(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$a.description;
		Shoutcastradio_Player.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
