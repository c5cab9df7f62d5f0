/*
 * Shows track info with only the item's title and description, leaving the other fields blank,
 * after removing dialog 3, then marks track info as showing and opens dialog 2.
 */
package com.TordaVik;

final class Radio113769$17
  implements Runnable
{
  final Radio113769 this$0;
  final AudioItem val$item;
  
  Radio113769$17(Radio113769 paramRadio113769, AudioItem paramAudioItem)
  {
    this$0 = paramRadio113769;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio113769.access$5200(this$0);
    Radio113769.access$5400(this$0);
    
    this$0.trackInfoTitle = val$item.data;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio113769.access$5000(this$0);
    this$0.trackInfoShowing = true;
    this$0.showDialog(2);
  }
}
