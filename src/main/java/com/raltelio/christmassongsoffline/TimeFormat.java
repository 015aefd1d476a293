package com.raltelio.christmassongsoffline;

import java.util.Locale;

/**
 * Formats a play time for the time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * @param millis time in milliseconds
     * @return minutes and seconds, "m:ss"
     */
    public static String format(int millis) {
        int totalSeconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
