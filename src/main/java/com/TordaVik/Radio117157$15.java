/*
 * Listener tied to one Radio117157 and one AudioItem. Results go to Radio117157.access$3100 along
 * with that item, and some errors keep their message in lastBadHtml.
 */
package com.TordaVik;

final class Radio117157$15 implements HtmlFetchTask.DataListener {
   final Radio117157 this$0;
   final AudioItem val$ai;

   Radio117157$15(Radio117157 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$ai = item;
   }

   @Override
   public final void onError(String message, int responseCode) {
      // Only response codes -3 and -1 store the message; every other error code is ignored.
      if(responseCode == -3 || responseCode == -1) {
         this.this$0.lastBadHtml = message;
      }

   }

   @Override
   public final void onResult(TrackResult trExisting) {
      Radio117157.access$3100(this.this$0, this.val$ai, trExisting);
   }
}
