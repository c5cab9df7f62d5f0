/*
 * Track-info callback for one AudioItem: it closes dialog 3, fills the activity's info fields from
 * the item and the returned TrackInfo, marks track info as loaded and shows dialog 2.
 */
package com.TordaVik;

final class Shoutcastradio_1604156187_05ab488471$16
    implements TrackInfoCallback
{
    final Shoutcastradio_1604156187_05ab488471 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Shoutcastradio_1604156187_05ab488471.access$5200(this$0);
        this$0.infoTitle = item.title;
        // A null TrackInfo leaves artist, album and genre as empty strings, so the dialog never
        // gets nulls from this path.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Shoutcastradio_1604156187_05ab488471.access$5000(this$0);
        // The loaded flag is set before access$5400 runs and before dialog 2 is shown.
        this$0.trackInfoLoaded = true;
        Shoutcastradio_1604156187_05ab488471.access$5400(this$0);
        this$0.showDialog(2);
    }

    Shoutcastradio_1604156187_05ab488471$16(Shoutcastradio_1604156187_05ab488471 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }
}
