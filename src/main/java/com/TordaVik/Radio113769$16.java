/*
 * Handles track info for one audio item by removing dialog 3, filling the owner's track-info
 * fields from the item and from trackInfo, marking track info as showing and opening dialog 2.
 */
package com.TordaVik;

final class Radio113769$16
  implements InfoCallback
{
  final Radio113769 this$0;
  final AudioItem val$item;
  
  Radio113769$16(Radio113769 paramRadio113769, AudioItem paramAudioItem)
  {
    this$0 = paramRadio113769;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Radio113769.access$5200(this$0);
    
    this$0.trackInfoTitle = val$item.data;
    // A null trackInfo leaves artist, album and year blank, so the dialog still opens with the
    // item's title and description.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio113769.access$5000(this$0);
    this$0.trackInfoShowing = true;
    Radio113769.access$5400(this$0);
    this$0.showDialog(2);
    return;
  }
}
