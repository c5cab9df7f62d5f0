/*
 * Reads a URL's tags with a MediaMetadataRetriever in the background; the TrackInfo, or null on
 * failure, goes to deliverTags on the UI thread.
 */
package com.TordaVik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file at a URL; execute(uri). */
public class UrlInfoTask extends TrackInfoTask {
    public UrlInfoTask(Listener listener) { super(listener); }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(String.valueOf(params[0]), new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot open ends here, and null makes deliverTags report
            // TAGS_UNREADABLE with empty tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverTags(result);
    }
}
