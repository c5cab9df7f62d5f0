/*
 * Passes a finished load for the captured AudioItem to the outer object through access$3100, and
 * stores the progress text as errorMessage only for codes -3 and -1.
 */
package com.TordaVik;

final class Radio113956$15 implements TrackLoader.DownloadListener {
  final Radio113956 this$0;
  final AudioItem val$a;

  Radio113956$15(Radio113956 param1,AudioItem parama)
  {
    this.this$0=param1;
    this.val$a=parama;
  }

  @Override
  public final void onLoaded(LoadResult param)
  {
    Radio113956.access$3100(this.this$0, this.val$a, param);
  }

  @Override
  public final void onProgress(String param, int j)
  {
    if ((j == -3) || (j == -1)) {
      this.this$0.errorMessage = param;
    }
  }
}
