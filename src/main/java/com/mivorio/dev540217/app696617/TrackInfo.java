package com.mivorio.dev540217.app696617;

/**
 * The tags of a media file. A tag the file does not have is null; trackNumber is 0 then.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String comment;
    public int trackNumber;
}
