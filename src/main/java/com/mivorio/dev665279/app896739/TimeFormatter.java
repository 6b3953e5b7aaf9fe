/*
 * Turns a duration in seconds into clock text.
 */
package com.mivorio.dev665279.app896739;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Seconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String format(int seconds) {
        int hours = seconds / 3600;
        // 3725 gives 1:02:05 and 125 gives 2:05. Locale.US keeps the digits ASCII.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
