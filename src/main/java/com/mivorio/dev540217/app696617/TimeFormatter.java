package com.mivorio.dev540217.app696617;

/** Track times as the screens show them. */
public class TimeFormatter {
    /** Milliseconds as minutes and seconds, "m:ss". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
