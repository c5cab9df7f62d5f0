package com.TordaVik;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a live stream, a remote file, or an asset file under the playlist's
 * folder. Two items are the same track when they have the same uri.
 */
public class AudioItem implements Parcelable {
    /** The kind of a track, read from a screen's _track_types values ("stream", "playlist", "file"). */
    public enum TrackType {
        STREAM, PLAYLIST, FILE;

        public boolean isLiveStream() { return this == STREAM; }

        /** The constant a _track_types value names; IllegalArgumentException for any other value. */
        static TrackType fromValue(String value) {
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    /** Has no uri, so it is the same as no item, not even itself. */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.FILE;

    static boolean isHttpUri(String uri) {
        if (uri == null)
            return false;
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A remote file, which can be downloaded into the cache. */
    public boolean isCacheable() { return type == TrackType.FILE && isHttpUri(uri); }

    public boolean hasShareableUri() { return isHttpUri(uri); }

    /** A file shipped in assets/, at the playlist's folder + "/" + uri. */
    public boolean isAsset() { return type == TrackType.FILE && !isHttpUri(uri); }

    public boolean isSameAs(AudioItem other) { return other != null && uri != null && uri.equals(other.uri); }

    public static boolean areSame(AudioItem a, AudioItem b) { return a != null && a.isSameAs(b); }

    public static AudioItem empty() { return EMPTY; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem();
            item.uri = source.readString();
            item.title = source.readString();
            item.description = source.readString();
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.type = TrackType.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
