/*
 * Callback for track info on one AudioItem. It fills the activity's trackInfo fields from the item
 * and the returned TrackInfo, then shows dialog 2.
 */
package com.TordaVik;

final class Radio117157$16 implements InfoCallback {
   final Radio117157 this$0;
   final AudioItem val$ai;

   Radio117157$16(Radio117157 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$ai = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo ti) {
      this.this$0.removeDialog(3);
      Radio117157.access$5200(this.this$0);
      this.this$0.trackInfoTitle = this.val$ai.title;
      // A null TrackInfo sets artist, album and year to empty strings rather than leaving them
      // unset, so the dialog still opens with the item's title and description.
      if(ti != null) {
         this.this$0.trackInfoArtist = ti.artist;
         this.this$0.trackInfoAlbum = ti.album;
         this.this$0.trackInfoYear = ti.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$ai.description;
      Radio117157.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      Radio117157.access$5400(this.this$0);
      this.this$0.showDialog(2);
   }
}
