package com.TordaVik;

/** The tags of a file; a tag that the file lacks is "". */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
