/*
 * Callback that fills the owner's track-info fields from the item's title and description plus the
 * artist, album and year of the received TrackInfo, clears the shoutcast field, then updates the
 * views, prepares and shows dialog 2.
 */
package com.TordaVik;

final class Radio121886$TrackInfoListener implements InfoCallback {

    Radio121886$TrackInfoListener(Radio121886 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Radio121886.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;

        // A null info still shows the dialog, with empty artist, album and year.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio121886.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Radio121886.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    final Radio121886 owner;
    final AudioItem item;
}
