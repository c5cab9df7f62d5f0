/*
 * Shows the track info dialog for one AudioItem without fetched details. It removes dialog 3 and
 * the progress dialog, resets the alarm, and fills only the title and description from the item,
 * clearing the other fields before showing dialog 2.
 */
package com.TordaVik;

final class Radio121887$17 implements Runnable
{
    final Radio121887 radio;
    final AudioItem item;

    Radio121887$17(Radio121887 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.dismissProgressDialog();
        radio.resetAlarm();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.configureTrackInfoDialogButtons();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
