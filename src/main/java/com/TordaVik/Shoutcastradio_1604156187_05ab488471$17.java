/*
 * Fills the activity's info fields with only the item's title and url, blanks the rest, and then
 * shows dialog 2 in place of dialog 3. Unlike the track-info callback, it calls access$5400 before
 * the fields are set.
 */
package com.TordaVik;

final class Shoutcastradio_1604156187_05ab488471$17
    implements Runnable
{
    final Shoutcastradio_1604156187_05ab488471 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Shoutcastradio_1604156187_05ab488471.access$5200(this$0);
        Shoutcastradio_1604156187_05ab488471.access$5400(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Shoutcastradio_1604156187_05ab488471.access$5000(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }

    Shoutcastradio_1604156187_05ab488471$17(Shoutcastradio_1604156187_05ab488471 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }
}
