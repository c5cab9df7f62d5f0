/*
 * Shows dialog 2 with only the AudioItem's title and description, blanking artist, album, year and
 * shoutcast, after removing dialog 3. Unlike the InfoCallback in Radio113953$16, it calls
 * access$5400 before setting the fields.
 */
package com.TordaVik;

final class Radio113953$17 implements Runnable
{
    final Radio113953 outer;
    final AudioItem item;

    Radio113953$17(Radio113953 radio113953, AudioItem audioitem)
    {
        outer = radio113953;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio113953.access$5200(outer);
        Radio113953.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio113953.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
