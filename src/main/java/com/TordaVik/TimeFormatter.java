package com.TordaVik;

/** SKELETON (contract): format(ms) gives m:ss. */
final class TimeFormatter {
    private TimeFormatter() { }

    static String format(int ms) { return "0:00"; }
}
