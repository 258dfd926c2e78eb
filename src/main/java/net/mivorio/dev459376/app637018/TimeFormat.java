package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times (m:ss, or h:mm:ss from an hour up) and for download sizes.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** A time given in milliseconds. */
    public static String formatTime(int millis) {
        return formatDuration(millis / 1000);
    }

    /** A time given in seconds. */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static int toKb(long bytes) {
        return (int) (bytes / 1024);
    }

    /** Fills format with the downloaded and the total size, as text. */
    public static String formatDownloadProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills format with the downloaded size, as text. */
    public static String formatDownloaded(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }
}
