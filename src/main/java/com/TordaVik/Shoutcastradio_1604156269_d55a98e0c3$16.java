/*
 * On track info for one AudioItem, removes the activity's dialog 3 and calls access$5200, fills
 * the track fields from the info and the item, calls access$5000, sets showingTrackInfo, calls
 * access$5400 and shows dialog 2.
 */
package com.TordaVik;

final class Shoutcastradio_1604156269_d55a98e0c3$16 implements TrackInfoListener
{
    final Shoutcastradio_1604156269_d55a98e0c3 activity;
    final AudioItem audioItem;

    Shoutcastradio_1604156269_d55a98e0c3$16(Shoutcastradio_1604156269_d55a98e0c3 shoutcastradio_1604156269_d55a98e0c1, AudioItem item)
    {
        activity = shoutcastradio_1604156269_d55a98e0c1;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Shoutcastradio_1604156269_d55a98e0c3.access$5200(activity);
        activity.itemName = audioItem.name;
        // A null result is turned into empty artist, title and album, so no field keeps a value
        // from an earlier item.
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackTitle = trackinfo.title;
            activity.trackAlbum = trackinfo.album;
        } else
        {
            activity.trackArtist = "";
            activity.trackTitle = "";
            activity.trackAlbum = "";
        }
        // The comment is always blank here, whether or not track info arrived.
        activity.trackComment = "";
        activity.itemDescription = audioItem.description;
        Shoutcastradio_1604156269_d55a98e0c3.access$5000(activity);
        activity.showingTrackInfo = true;
        Shoutcastradio_1604156269_d55a98e0c3.access$5400(activity);
        activity.showDialog(2);
    }
}
