/*
 * Runnable that refills the owner's track-info fields from the audio item alone, clearing artist,
 * album, year and shoutcast, then updates the views and shows dialog 2.
 */
package com.TordaVik;

final class Radio121886$ShowTrackInfoRunnable implements Runnable {

    Radio121886$ShowTrackInfoRunnable(Radio121886 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown.
        owner.removeDialog(3);
        Radio121886.resetTrackInfo(owner);
        Radio121886.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio121886.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio121886 owner;
    final AudioItem item;
}
