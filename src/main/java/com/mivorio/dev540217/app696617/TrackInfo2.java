package com.mivorio.dev540217.app696617;

/**
 * The status of a SHOUTCAST v1 stream, as its server's status page tells it.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /** 1 when the stream is up, 0 when it is down. */
    public int online;

    private final String songTitle;

    TrackInfo2(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The shared instance that means "no info"; compare with ==. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
