/*
 * Callback that, once track info arrives for its AudioItem, removes dialog 3, fills the activity's
 * dialog fields from the item and the info, then shows dialog 2.
 */
package com.TordaVik;

final class Shoutcastradio_1591129200_cee34851b4$16 implements InfoCallback {
   final AudioItem val$item;
   final Shoutcastradio_1591129200_cee34851b4 this$0;

   Shoutcastradio_1591129200_cee34851b4$16(Shoutcastradio_1591129200_cee34851b4 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Shoutcastradio_1591129200_cee34851b4.access$5200(this.this$0);
      this.this$0.dialogTitle = this.val$item.title;
      // A null trackInfo blanks artist, album and genre instead of failing; comment is blank in
      // both cases.
      if(trackInfo != null) {
         this.this$0.dialogArtist = trackInfo.artist;
         this.this$0.dialogAlbum = trackInfo.album;
         this.this$0.dialogGenre = trackInfo.genre;
      } else {
         this.this$0.dialogArtist = "";
         this.this$0.dialogAlbum = "";
         this.this$0.dialogGenre = "";
      }

      this.this$0.dialogComment = "";
      this.this$0.dialogDescription = this.val$item.description;
      Shoutcastradio_1591129200_cee34851b4.access$5000(this.this$0);
      this.this$0.trackInfoShown = true;
      Shoutcastradio_1591129200_cee34851b4.access$5400(this.this$0);
      // All fields are set, and trackInfoShown is true, before dialog 2 is shown.
      this.this$0.showDialog(2);
   }
}
