package com.taldenix.ikonsongs2018;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 65000 gives "1:05".
     */
    static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
