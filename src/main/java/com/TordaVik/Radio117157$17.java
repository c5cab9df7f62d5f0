/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, with
 * artist, album, year and the shoutcast field cleared.
 */
package com.TordaVik;

final class Radio117157$17 implements Runnable {
   final Radio117157 this$0;
   final AudioItem val$ai;

   Radio117157$17(Radio117157 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$ai = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Radio117157.access$5200(this.this$0);
      // Unlike Radio117157$16, access$5400 runs here before the fields are set, rather than after
      // showingTrackInfo is set.
      Radio117157.access$5400(this.this$0);
      this.this$0.trackInfoTitle = this.val$ai.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$ai.description;
      Radio117157.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
