/*
 * Listener bound to one activity and one AudioItem: a result is passed to the activity's
 * onTrackInfo together with that item.
 */
package com.TordaVik;

final class Shoutcastradio_1591129200_cee34851b4$15 implements HtmlFetchTask.DataListener {
   final AudioItem val$item;
   final Shoutcastradio_1591129200_cee34851b4 this$0;

   Shoutcastradio_1591129200_cee34851b4$15(Shoutcastradio_1591129200_cee34851b4 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   public final void onResult(TrackResult r) {
      this.this$0.onTrackInfo(this.val$item, r);
   }

   public final void onStatus(String data, int statusCode) {
      // Only codes -3 and -1 store the message; any other code leaves lastStatusMessage unchanged.
      if(statusCode == -3 || statusCode == -1) {
         this.this$0.lastStatusMessage = data;
      }

   }
}
