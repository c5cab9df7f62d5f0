/*
 * Receives track info for one AudioItem, removes dialog 3 and the progress dialog, fills the
 * radio's trackInfo fields, and shows dialog 2. Title and description come from the item; artist,
 * album and year come from trackInfo, or are set to empty strings when it is null. The Shoutcast
 * field is always cleared, and the alarm is reset before the dialog shows.
 */
package com.TordaVik;

final class Radio121887$16 implements InfoCallback
{
    final Radio121887 radio;
    final AudioItem item;

    Radio121887$16(Radio121887 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.dismissProgressDialog();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.configureTrackInfoDialogButtons();
        radio.showingTrackInfo = true;
        radio.resetAlarm();
        radio.showDialog(2);
    }
}
