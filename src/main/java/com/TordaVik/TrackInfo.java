package com.TordaVik;

/** SKELETON (contract): the tags of a file. */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
