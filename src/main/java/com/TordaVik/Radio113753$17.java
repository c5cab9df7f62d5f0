/*
 * Runnable that fills Radio113753's track-info fields from an AudioItem alone: title and
 * description come from the item and the other fields are empty. It then sets showingTrackInfo and
 * shows dialog 2.
 */
package com.TordaVik;

final class Radio113753$17 implements Runnable {
    final /* synthetic */ Radio113753 radio;
    final /* synthetic */ AudioItem item;

    Radio113753$17(Radio113753 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        Radio113753 outer = this.radio;
        Radio113753 radio = this.radio;
        outer.removeDialog(3);
        Radio113753.access$5200(outer);
        // Unlike the InfoCallback in Radio113753$16, this calls access$5400 before the fields are
        // filled.
        Radio113753.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio113753.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
