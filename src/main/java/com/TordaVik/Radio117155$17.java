/*
 * Runnable that closes dialog 3, stops the info lookup and shows dialog 2 for the captured item
 * with only its title and description; artist, album, year and comment are cleared.
 */
package com.TordaVik;

final class Radio117155$17 implements Runnable {
	final Radio117155 this$0;
	final AudioItem val$item;

	Radio117155$17(Radio117155 radio117155, AudioItem itemAudioItem) {
		this.this$0 = radio117155;
		this.val$item = itemAudioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopInfoLookup();
		this$0.updateAllItems();
		this$0.infoTitle = this.val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = this.val$item.description;
		this$0.refreshTrackInfo();
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
