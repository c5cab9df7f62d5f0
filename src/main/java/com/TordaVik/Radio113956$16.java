/*
 * Fills the outer object's track-info fields and shows dialog 2 after removing dialog 3. Name and
 * type come from the captured AudioItem; title, artist and album fall back to empty strings when
 * the info is null, and infoUrl is always cleared.
 */
package com.TordaVik;

final class Radio113956$16 implements TrackInfoCallback {
  final Radio113956 this$0;
  final AudioItem val$a;

  Radio113956$16(Radio113956 param1,AudioItem parama)
  {
    this.this$0=param1;
    this.val$a=parama;
  }

  @Override
  public final void onInfoLoaded(TrackInfo param1)
  {
    this.this$0.removeDialog(3);
    Radio113956.access$5200(this.this$0);

    this.this$0.infoTrackName=this.val$a.name;

    if (param1 != null) {
        this.this$0.infoTitle= param1.title;
       this.this$0.infoArtist= param1.artist;
       this.this$0.infoAlbum= param1.album;
    } else {
       this.this$0.infoTitle= "";
       this.this$0.infoArtist= "";
       this.this$0.infoAlbum= "";
    }
     this.this$0.infoUrl = "";
    
     this.this$0.infoTrackType= this.val$a.type;
    
    Radio113956.access$5000(this.this$0);
    
     this.this$0.trackInfoShown=true;
    
    Radio113956.access$5400(this.this$0);

    this.this$0.showDialog(2);
  }
}
