/*
 * Fills the activity's info fields for one item from a track-info result, then closes dialog 3 and
 * shows dialog 2.
 */
package com.TordaVik;

final class Shoutcastradio_1579122988_c10e909d69$16 implements InfoCallback {

    Shoutcastradio_1579122988_c10e909d69$16(Shoutcastradio_1579122988_c10e909d69 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Shoutcastradio_1579122988_c10e909d69.resetTrackState(activity);
        activity.infoItemTitle = item.title;
        // A null result sets the three text fields to empty strings, so values from an earlier
        // item are not carried over.
        if (trackInfo != null) {
            activity.infoPrimaryText = trackInfo.primaryText;
            activity.infoSecondaryText = trackInfo.secondaryText;
            activity.infoExtraText = trackInfo.extraText;
        } else {
            activity.infoPrimaryText = "";
            activity.infoSecondaryText = "";
            activity.infoExtraText = "";
        }
        activity.infoNote = "";
        activity.infoItemDetails = item.details;
        Shoutcastradio_1579122988_c10e909d69.refreshTrackInfo(activity);
        // prepareTrackDialog runs here after the fields are filled and infoDialogPending is set;
        // the Runnable for items without info calls it before both.
        activity.infoDialogPending = true;
        Shoutcastradio_1579122988_c10e909d69.prepareTrackDialog(activity);
        activity.showDialog(2);
    }

    final Shoutcastradio_1579122988_c10e909d69 activity;
    final AudioItem item;
}
