/*
 * InfoCallback that copies an AudioItem's title and description, plus the TrackInfo's artist,
 * album and year, into Radio113753's track-info fields, then sets showingTrackInfo and shows
 * dialog 2 after removing dialog 3.
 */
package com.TordaVik;

final class Radio113753$16 implements InfoCallback {
    final /* synthetic */ Radio113753 radio;
    final /* synthetic */ AudioItem item;

    Radio113753$16(Radio113753 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Radio113753 outer = this.radio;
        Radio113753 radio = this.radio;
        TrackInfo trackInfo = info;
        outer.removeDialog(3);
        Radio113753.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so no values from an
        // earlier item remain.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio113753.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio113753.access$5400(radio);
        radio.showDialog(2);
    }
}
