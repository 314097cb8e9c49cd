package com.mivorio.dev763603.app856348;

/**
 * Playback times as shown beside the seek bar.
 */
public final class TimeFormatter {
    /** "m:ss", or "h:mm:ss" from an hour on; "0:00" for no time. */
    public static String format(int millis) {
        // Negative times show as 0:00 and part seconds are dropped: 3725000 gives "1:02:05", 59999
        // gives "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
