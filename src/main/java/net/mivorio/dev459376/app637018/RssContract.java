/*
 * Names the content URIs, table names and columns that RssProvider and RssService share. Both URI
 * classes build on BASE_URI, so their paths are exactly the table names that the provider's URI
 * matcher looks for.
 */
package net.mivorio.dev459376.app637018;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The URIs and columns of the RSS content provider (RssProvider).
 */
public final class RssContract {

    public static final String AUTHORITY = "net.mivorio.dev459376.app637018.rss";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private RssContract() {
    }

    /**
     * One row per feed, keyed by its link.
     */
    public static final class ChannelUri implements BaseColumns {
        public static final String TABLE = "channel";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
        public static final String LINK = "link";

        private ChannelUri() {
        }
    }

    /**
     * One row per post of a channel.
     */
    public static final class ItemUri implements BaseColumns {
        public static final String TABLE = "item";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
        /**
         * Holds the _id of the item's row in the channel table.
         */
        public static final String CHANNEL_ID = "channel_id";
        public static final String TITLE = "title";
        public static final String SUMMARY = "summary";
        public static final String DESCRIPTION = "description";
        public static final String CONTENT = "content";
        public static final String LINK = "link";
        public static final String MEDIA_LINK = "media_link";
        /**
         * RssService writes this in DateUtils2's format, or as an empty string when a date fails
         * to parse.
         */
        public static final String PUBDATE = "pubdate";
        public static final String THUMB = "thumb";
        public static final String LAST_UPDATE = "last_update";

        private ItemUri() {
        }
    }
}
