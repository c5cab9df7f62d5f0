/*
 * Reads an asset's tags off the main thread: doInBackground points a MediaMetadataRetriever at the
 * asset's byte range, hands it to the inherited readTags, and onPostExecute passes the result, or
 * null after a failure, to deliverTags.
 */
package com.TordaVik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset; execute(AssetFileDescriptor). The descriptor is closed when done. */
public class AssetInfoTask extends TrackInfoTask {
    public AssetInfoTask(Listener listener) { super(listener); }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can cover only a region
            // of a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure, so both the retriever and the descriptor are always
            // released.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The tags are read already.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverTags(result);
    }
}
