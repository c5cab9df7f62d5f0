package com.TordaVik;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** SKELETON (contract): issue "Playlist model" fills the bodies. */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ExpandMode { AUTOMATIC }
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
    public int size() { return items.size(); }
    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
    public boolean isCurrentIndex(int index) { return index == currentIndex; }
    public AudioItem getCurrentItem() { return getItem(currentIndex); }
    public int getCurrentIndex() { return currentIndex; }
    public void setCurrentIndex(int index) { currentIndex = index; }
    public void advance(AdvanceReason reason) { throw new UnsupportedOperationException(); }
    public void previous() { throw new UnsupportedOperationException(); }
    public int indexOf(AudioItem item) { throw new UnsupportedOperationException(); }
    public int indexOfUri(String uri) { throw new UnsupportedOperationException(); }
    public String getUri(int index) { throw new UnsupportedOperationException(); }
    public boolean isSameAs(Playlist other) { throw new UnsupportedOperationException(); }
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) { throw new UnsupportedOperationException(); }

    public static class PlaylistExpander {
        public String id;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String description;
        public String author;
        public String category;
        public String imageUrl;

        public PlaylistExpander(Context context) { }
        public PlaylistExpander(String id, String name) { this.id = id; this.name = name; }
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) { throw new UnsupportedOperationException(); }
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException(); }
        public Playlist build() { throw new UnsupportedOperationException(); }
        public void cancel() { }
        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }

    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED, CANCEL_REQUESTED }

        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
        public Playlist readPlaylist(Context context) throws IOException { throw new UnsupportedOperationException(); }
        public void save(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
        public boolean isCancelled() { return false; }
        public boolean hasFailed() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }
}
