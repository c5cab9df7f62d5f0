package com.TordaVik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the three track-info tasks that the screens hold in a field and cancel. A cancelled task
 * reports nothing.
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

    /** The code that a tag task reports with its tags, and the one it reports when it could not read them. */
    static final int TAGS_READ = 0;
    static final int TAGS_UNREADABLE = -1;

    protected final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** The tags of the retriever's data source; a missing tag reads as "". The retriever is released. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    /**
     * Gives a tag task's result (a TrackInfo, or null when the source could not be read) to every listener
     * shape, on the UI thread. On failure the tags are empty strings.
     */
    void deliverTags(Object result) {
        boolean success = result instanceof TrackInfo;
        TrackInfo info = success ? (TrackInfo) result : new TrackInfo();
        listener.onTrackInfo(TrackResult.empty());
        listener.onTrackInfo(info.title, info.album, info.artist, info.year);
        listener.onTrackInfo(success, success ? TAGS_READ : TAGS_UNREADABLE, info);
    }
}
