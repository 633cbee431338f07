package com.cyvodor.olamide;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", e.g. 75000 gives "1:15"; minutes are not wrapped
 * into hours, and a negative time shows as "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
