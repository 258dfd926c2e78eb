package net.mivorio.dev459376.app637018;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the feeds (RFC 822, as in RSS pubDate) and of the app's own records
 * (getCurrentDate's format, which sorts as text).
 */
public final class DateUtils2 {

    private static final String RECORD_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
            RECORD_FORMAT,
            "yyyy-MM-dd'T'HH:mm:ssXXX", // Atom dates, used by RssService
            "yyyy"
    };

    private DateUtils2() {
    }

    /**
     * Reads a date in any of the known formats; null when none matches the whole text.
     */
    public static Date parse(String text) {
        if (text == null)
            return null;
        text = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            if (date != null && position.getIndex() == text.length())
                return date;
        }
        return null;
    }

    /**
     * Now, in the format parse reads back.
     */
    public static String getCurrentDate() {
        return format(new Date());
    }

    // used by RssService
    public static String format(Date date) {
        return new SimpleDateFormat(RECORD_FORMAT, Locale.US).format(date);
    }

    /**
     * How long before now the date is, as "5 min. ago" and the like.
     */
    public static String getRelativeTime(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
