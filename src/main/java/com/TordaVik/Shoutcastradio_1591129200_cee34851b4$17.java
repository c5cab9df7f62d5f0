/*
 * Runnable that removes dialog 3 and shows dialog 2 for its AudioItem with only title and
 * description filled.
 */
package com.TordaVik;

final class Shoutcastradio_1591129200_cee34851b4$17 implements Runnable {
   final AudioItem val$item;
   final Shoutcastradio_1591129200_cee34851b4 this$0;

   Shoutcastradio_1591129200_cee34851b4$17(Shoutcastradio_1591129200_cee34851b4 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   public final void run() {
      this.this$0.removeDialog(3);
      Shoutcastradio_1591129200_cee34851b4.access$5200(this.this$0);
      Shoutcastradio_1591129200_cee34851b4.access$5400(this.this$0);
      this.this$0.dialogTitle = this.val$item.title;
      // Artist, album, genre and comment are blanked as when no info exists; unlike the info
      // callback, access$5400 runs before the fields are set.
      this.this$0.dialogArtist = "";
      this.this$0.dialogAlbum = "";
      this.this$0.dialogGenre = "";
      this.this$0.dialogComment = "";
      this.this$0.dialogDescription = this.val$item.description;
      Shoutcastradio_1591129200_cee34851b4.access$5000(this.this$0);
      this.this$0.trackInfoShown = true;
      this.this$0.showDialog(2);
   }
}
