package com.TordaVik;

/**
 * A Shoutcast server's statistics, as its /7.html gives them. empty() is the one result for "no statistics":
 * callers compare with it by identity.
 */
public class TrackResult {
    private static final TrackResult EMPTY = new TrackResult();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public String getSongTitle() { return songTitle; }

    public static TrackResult empty() { return EMPTY; }
}
