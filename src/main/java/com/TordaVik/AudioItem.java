package com.TordaVik;

import android.os.Parcel;
import android.os.Parcelable;

/** SKELETON (contract): issue "Playlist model" fills the bodies. */
public class AudioItem implements Parcelable {
    /** The kind of a track, read from a screen's _track_types values ("stream", "playlist", "file"). */
    public enum TrackType {
        STREAM, PLAYLIST, FILE;

        public boolean isLiveStream() { return this == STREAM; }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.FILE;

    public boolean isCacheable() { throw new UnsupportedOperationException(); }
    public boolean hasShareableUri() { throw new UnsupportedOperationException(); }
    public boolean isAsset() { throw new UnsupportedOperationException(); }
    public boolean isSameAs(AudioItem other) { throw new UnsupportedOperationException(); }
    public static boolean areSame(AudioItem a, AudioItem b) { throw new UnsupportedOperationException(); }
    public static AudioItem empty() { throw new UnsupportedOperationException(); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { throw new UnsupportedOperationException(); }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) { throw new UnsupportedOperationException(); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
