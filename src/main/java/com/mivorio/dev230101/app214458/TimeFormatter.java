/*
 * Formats durations in milliseconds as minutes and seconds.
 */
package com.mivorio.dev230101.app214458;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, for example 65000 as "1:05".
     */
    static String format(int millis) {
        // Negative values clamp to zero and division truncates, so 65999 gives 1:05 and one hour
        // gives 60:00.
        final int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
