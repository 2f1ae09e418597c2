/*
 * Formats milliseconds as minutes and two-digit seconds, with the hour count and a colon in front
 * once it reaches one hour; 125000 ms gives "2:05".
 */
package com.evrirex.musicplayernew.tinytunes.time;

public class DurationFormatter {
    public static String formatDuration(long duration) {
        String formatted = "";
        long durationSeconds = duration / 1000;
        long seconds = durationSeconds % 60;
        long minutes = durationSeconds / 60 % 60;
        long hours = durationSeconds / 60 / 60;
        if (hours > 0) {
            formatted += String.format("%d:", hours);
        }

        formatted += String.format("%d:%02d", minutes, seconds);
        return formatted;
    }
}
