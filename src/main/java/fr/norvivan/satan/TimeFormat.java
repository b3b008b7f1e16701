/*
 * Truncates milliseconds to whole seconds, then splits them into minutes and zero-padded seconds;
 * minutes are never capped, so 3725000 gives 62:05.
 */
package fr.norvivan.satan;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** For example 65000 gives "1:05"; a negative time gives "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
