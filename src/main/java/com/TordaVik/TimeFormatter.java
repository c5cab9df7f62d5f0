package com.TordaVik;

import java.util.Locale;

/** Formats a playback position. */
final class TimeFormatter {
    private TimeFormatter() { }

    /** ms as m:ss, or h:mm:ss from an hour on; a negative (unknown) position gives 0:00. */
    static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
