package com.TordaVik;

/** SKELETON (contract): reads the tags of a file at a URL; execute(uri). */
public class UrlInfoTask extends TrackInfoTask {
    public UrlInfoTask(Listener listener) { super(listener); }

    @Override
    protected Object doInBackground(Object... params) { return null; }
}
