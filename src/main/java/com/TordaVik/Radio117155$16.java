/*
 * Called with track info for the captured item: closes dialog 3, stops the lookup, fills the info
 * fields and shows dialog 2.
 */
package com.TordaVik;

final class Radio117155$16 implements InfoCallback {
	final Radio117155 this$0;
	final AudioItem val$item;

	Radio117155$16(Radio117155 radio117155, AudioItem itemAudioItem) {
		this.this$0 = radio117155;
		this.val$item = itemAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.stopInfoLookup();
		this$0.infoTitle = this.val$item.title;
		if (info != null) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoYear = info.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = this.val$item.description;
		this$0.refreshTrackInfo();
		this$0.trackInfoShown = true;
		this$0.updateAllItems();
		this$0.showDialog(2);
	}
}
