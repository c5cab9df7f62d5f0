/*
 * Shows dialog 2 for the captured AudioItem with only its name and type filled in, clearing title,
 * artist, album and URL after removing dialog 3.
 */
package com.TordaVik;

final class Radio113956$17 implements Runnable {
  final Radio113956 this$0;
  final AudioItem val$a;

    Radio113956$17(Radio113956 param1,AudioItem parama)
  {
    this.this$0=param1;
    this.val$a=parama;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio113956.access$5200(this.this$0);
    // Here access$5400 runs before the fields are set, while the callback version calls it only
    // after setting trackInfoShown.
    Radio113956.access$5400(this.this$0);

    this.this$0.infoTrackName=this.val$a.name;
    this.this$0.infoTitle="";
    this.this$0.infoArtist="";
    this.this$0.infoAlbum="";
    this.this$0.infoUrl="";
    this.this$0.infoTrackType=this.val$a.type;
    Radio113956.access$5000(this.this$0);
    
    this.this$0.trackInfoShown=true;
    this.this$0.showDialog(2);
  }
}
