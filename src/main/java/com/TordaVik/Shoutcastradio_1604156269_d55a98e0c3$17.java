/*
 * Runnable making the same activity update as the track info listener when no track info is used:
 * it leaves all four track fields empty and copies only the item's name and description.
 */
package com.TordaVik;

final class Shoutcastradio_1604156269_d55a98e0c3$17
    implements Runnable
{

    final Shoutcastradio_1604156269_d55a98e0c3 activity;
    final AudioItem audioItem;

    Shoutcastradio_1604156269_d55a98e0c3$17(Shoutcastradio_1604156269_d55a98e0c3 shoutcastradio_1604156269_d55a98e0c1, AudioItem audioitem)
    {
        activity = shoutcastradio_1604156269_d55a98e0c1;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Shoutcastradio_1604156269_d55a98e0c3.access$5200(activity);
        // Unlike the listener, access$5400 runs here before the fields are filled and before
        // showingTrackInfo is set.
        Shoutcastradio_1604156269_d55a98e0c3.access$5400(activity);
        activity.itemName = audioItem.name;
        activity.trackArtist = "";
        activity.trackTitle = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.itemDescription = audioItem.description;
        Shoutcastradio_1604156269_d55a98e0c3.access$5000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
