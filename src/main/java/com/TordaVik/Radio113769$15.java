/*
 * Receives an HTML fetch made for one audio item: a result is passed with that item to a
 * Radio113769 method, and an error with code -3 or -1 stores the returned HTML in lastBadHtml,
 * while other codes are ignored.
 */
package com.TordaVik;

final class Radio113769$15
  implements HtmlFetchTask.DataListener
{
  final Radio113769 this$0;
  final AudioItem val$item;
  
  Radio113769$15(Radio113769 paramRadio113769, AudioItem paramAudioItem)
  {
    this$0 = paramRadio113769;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackResult paramHtmlFetchResult)
  {
    Radio113769.access$3100(this$0, val$item, paramHtmlFetchResult);
  }
  
  @Override
  public final void onError(String paramHtml, int paramResponseCode)
  {
    if ((paramResponseCode == -3) || (paramResponseCode == -1)) {
      this$0.lastBadHtml = paramHtml;
    }
  }
}
