package com.TordaVik;

/** SKELETON (contract): fetches /7.html of a live stream's Shoutcast server; execute(streamUrl). */
public class HtmlFetchTask extends TrackInfoTask {
    public HtmlFetchTask(Listener listener) { super(listener); }

    @Override
    protected Object doInBackground(Object... params) { return TrackResult.empty(); }
}
