package com.TordaVik;

/** SKELETON (contract): a Shoutcast server's statistics, as its /7.html gives them. */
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
