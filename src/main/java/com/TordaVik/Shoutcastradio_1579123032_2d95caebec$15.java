/*
 * Passes the result of a track download for one item back to the activity: a loaded result goes to
 * applyTrackResult together with the item.
 */
package com.TordaVik;

final class Shoutcastradio_1579123032_2d95caebec$15 implements TrackLoader.DownloadListener {

    Shoutcastradio_1579123032_2d95caebec$15(Shoutcastradio_1579123032_2d95caebec activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Shoutcastradio_1579123032_2d95caebec.applyTrackResult(activity, item, loadResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep their message in lastErrorMessage; any other code is
        // dropped without effect.
        if (i == -3 || i == -1)
            activity.lastErrorMessage = s;
    }

    final Shoutcastradio_1579123032_2d95caebec activity;
    final AudioItem item;
}
