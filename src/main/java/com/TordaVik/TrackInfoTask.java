package com.TordaVik;

import android.os.AsyncTask;

/**
 * SKELETON (contract): issue "Track-info tasks" fills the bodies.
 * The base of the three track-info tasks that the screens hold in a field and cancel.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
    /**
     * What a screen passes to a task. A stats task calls onTrackInfo(TrackResult); a tag task calls all three,
     * with TrackResult.empty() for the first. Each screen overrides the one shape it shows.
     */
    public interface Listener {
        default void onTrackInfo(TrackResult result) { }

        default void onTrackInfo(String title, String album, String artist, String year) { }

        default void onTrackInfo(boolean success, int code, TrackInfo info) { }
    }

    protected final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }
}
