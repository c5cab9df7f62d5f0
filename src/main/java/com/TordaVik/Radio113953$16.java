/*
 * Fills the outer Radio113953's track info fields when the info lookup for one AudioItem returns,
 * then removes dialog 3 and shows dialog 2. Title and description come from the item, while
 * artist, album and year come from the returned TrackInfo.
 */
package com.TordaVik;

final class Radio113953$16 implements InfoCallback
{
    final Radio113953 outer;
    final AudioItem item;

    Radio113953$16(Radio113953 radio113953, AudioItem audioitem)
    {
        outer = radio113953;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio113953.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year instead of failing; the shoutcast field
        // is cleared in both cases.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio113953.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio113953.access$5400(outer);
        outer.showDialog(2);
    }
}
