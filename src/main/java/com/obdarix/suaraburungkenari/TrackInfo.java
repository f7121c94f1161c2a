package com.obdarix.suaraburungkenari;

/**
 * The tags read from a track's file; a tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
