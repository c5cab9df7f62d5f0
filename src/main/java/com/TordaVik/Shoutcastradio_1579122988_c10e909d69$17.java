/*
 * Shows the info dialog for an item without track details, keeping its title and details and
 * blanking the three text fields and the note.
 */
package com.TordaVik;

final class Shoutcastradio_1579122988_c10e909d69$17 implements Runnable {

    Shoutcastradio_1579122988_c10e909d69$17(Shoutcastradio_1579122988_c10e909d69 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Shoutcastradio_1579122988_c10e909d69.resetTrackState(activity);
        // prepareTrackDialog is called before any field is assigned or infoDialogPending is
        // raised, unlike the InfoCallback path.
        Shoutcastradio_1579122988_c10e909d69.prepareTrackDialog(activity);
        activity.infoItemTitle = item.title;
        activity.infoPrimaryText = "";
        activity.infoSecondaryText = "";
        activity.infoExtraText = "";
        activity.infoNote = "";
        activity.infoItemDetails = item.details;
        Shoutcastradio_1579122988_c10e909d69.refreshTrackInfo(activity);
        activity.infoDialogPending = true;
        activity.showDialog(2);
    }

    final Shoutcastradio_1579122988_c10e909d69 activity;
    final AudioItem item;
}
