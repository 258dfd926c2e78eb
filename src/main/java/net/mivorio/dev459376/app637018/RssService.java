/*
 * Handles one intent at a time on the IntentService worker thread. It reads the feed URL, channel
 * id and two flags from the extras, fetches the text with HttpHelper, and turns each item or entry
 * element into ContentValues keyed by RssContract columns. store() then updates the rows already
 * under the channel that it matches, inserts the rest, and can delete rows the feed no longer
 * lists. A fetch or parse error is logged and leaves the stored rows as they were.
 */
package net.mivorio.dev459376.app637018;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches one feed (RSS 2.0 or Atom) and stores its items under the channel row it is given.
 * Broadcasts FEED_STARTING when it begins and FEED_PROCESSED (STARTING false) when it is done,
 * whether or not the fetch succeeded.
 */
public class RssService extends IntentService {

    private static final String TAG = "RssService";
    private static final String FEED_STARTING = "net.mivorio.dev459376.app637018.intent.action.FEED_STARTING";
    private static final String FEED_PROCESSED = "net.mivorio.dev459376.app637018.intent.action.FEED_PROCESSED";
    /**
     * These namespaces tell Atom and content-module elements apart from others with the same local
     * name.
     */
    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns before either broadcast is sent.
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("URL");
        // Missing extras default to channel -1 with both flags off.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        broadcast(FEED_STARTING, url, true);
        try {
            List<ContentValues> items = parse(HttpHelper.fetch(url), mediaSupport);
            store(channelId, items, removeItemsNotInFeed);
        } catch (IOException | XmlPullParserException e) {
            // store() is skipped, so a failed fetch or parse changes no stored rows.
            Log.w(TAG, "Unable to process feed " + url, e);
        } finally {
            broadcast(FEED_PROCESSED, url, false);
        }
    }

    private void broadcast(String action, String url, boolean starting) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        // STARTING repeats which action this is: true with FEED_STARTING, false with
        // FEED_PROCESSED.
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    /**
     * Reads the items of an RSS 2.0 document or the entries of an Atom one.
     */
    static List<ContentValues> parse(String xml, boolean mediaSupport) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName gives the local name and getNamespace gives the URI, so
        // content:encoded arrives as encoded in CONTENT_NS.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                // Elements outside an item or entry, such as the channel's own title, are ignored
                // because item is still null.
                if (name.equals("item") || name.equals("entry")) {
                    item = new ContentValues();
                } else if (item != null) {
                    // readField may call nextText, which leaves the parser on that field's end
                    // tag; the loop's next() then moves past it.
                    readField(parser, name, item, mediaSupport);
                }
            } else if ((event == XmlPullParser.END_TAG) && (item != null)
                    && (name.equals("item") || name.equals("entry"))) {
                items.add(item);
                item = null;
            }
        }
        return items;
    }

    private static void readField(XmlPullParser parser, String name, ContentValues item, boolean mediaSupport)
            throws XmlPullParserException, IOException {
        String namespace = parser.getNamespace();
        switch (name) {
            case "title":
                // Only unprefixed RSS titles and Atom titles count, so a title element in another
                // namespace, such as media:title, is skipped.
                if (namespace.isEmpty() || ATOM_NS.equals(namespace)) {
                    item.put(RssContract.ItemUri.TITLE, parser.nextText().trim());
                }
                break;
            case "link":
                // RSS links carry the URL as text and Atom links carry it in href. Among href
                // links, an enclosure goes to MEDIA_LINK when media is supported; otherwise the
                // first one is kept, so an alternate link A followed by a self link B keeps A.
                String href = parser.getAttributeValue(null, "href");
                if (href == null) {
                    item.put(RssContract.ItemUri.LINK, parser.nextText().trim());
                } else if ("enclosure".equals(parser.getAttributeValue(null, "rel"))) {
                    if (mediaSupport) {
                        item.put(RssContract.ItemUri.MEDIA_LINK, href);
                    }
                } else if (!item.containsKey(RssContract.ItemUri.LINK)) {
                    item.put(RssContract.ItemUri.LINK, href);
                }
                break;
            case "description":
                // Stored untrimmed and unparsed, so any HTML in it is kept as text.
                item.put(RssContract.ItemUri.DESCRIPTION, parser.nextText());
                break;
            case "summary":
                item.put(RssContract.ItemUri.SUMMARY, parser.nextText());
                break;
            case "encoded":
            case "content":
                // Accepts content:encoded from RSS and content from Atom; same-named elements in
                // other namespaces are dropped.
                if (CONTENT_NS.equals(namespace) || ATOM_NS.equals(namespace)) {
                    item.put(RssContract.ItemUri.CONTENT, parser.nextText());
                }
                break;
            case "pubDate":
            case "published":
            case "date":
            case "updated":
                // An Atom entry's updated date stands in only when it has no published one
                if (name.equals("updated") && item.containsKey(RssContract.ItemUri.PUBDATE)) {
                    break;
                }
                // Every other date element overwrites, so published beats updated whichever comes
                // first; an unparseable date is stored as an empty string.
                Date date = DateUtils2.parse(parser.nextText().trim());
                item.put(RssContract.ItemUri.PUBDATE, (date == null) ? "" : DateUtils2.format(date));
                break;
            case "enclosure":
                if (mediaSupport) {
                    item.put(RssContract.ItemUri.MEDIA_LINK, parser.getAttributeValue(null, "url"));
                }
                break;
            case "thumbnail":
                // Taken from a thumbnail element in any namespace, such as media:thumbnail; a
                // missing url attribute stores null.
                item.put(RssContract.ItemUri.THUMB, parser.getAttributeValue(null, "url"));
                break;
            default:
                break;
        }
    }

    /**
     * Updates the items already stored under the channel (matched by link, or by title when an
     * item has no link) and inserts the others.
     */
    private void store(long channelId, List<ContentValues> items, boolean removeItemsNotInFeed) {
        ContentResolver resolver = getContentResolver();
        // One timestamp covers the whole run, so every item stored in it gets the same
        // last_update.
        String now = DateUtils2.getCurrentDate();
        String channel = Long.toString(channelId);
        List<String> keptIds = new ArrayList<>();
        for (ContentValues item : items) {
            String link = item.getAsString(RssContract.ItemUri.LINK);
            // Items are matched on link, or on title when the link is missing or empty; for
            // example, two linkless items with the same title map to one row.
            String key = ((link == null) || link.equals("")) ? RssContract.ItemUri.TITLE : RssContract.ItemUri.LINK;
            String[] args = {channel, item.getAsString(key) == null ? "" : item.getAsString(key)};
            // Set on every item, so an update also rewrites channel_id and last_update.
            item.put(RssContract.ItemUri.CHANNEL_ID, channelId);
            item.put(RssContract.ItemUri.LAST_UPDATE, now);

            long id = -1;
            Cursor cursor = resolver.query(RssContract.ItemUri.CONTENT_URI, new String[]{BaseColumns._ID},
                    RssContract.ItemUri.CHANNEL_ID + "=? AND " + key + "=?", args, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
                cursor.close();
            }
            if (id == -1) {
                Uri uri = resolver.insert(RssContract.ItemUri.CONTENT_URI, item);
                // A null URI means the insert failed, and no id is recorded for it.
                if (uri != null) {
                    keptIds.add(Long.toString(ContentUris.parseId(uri)));
                }
            } else {
                resolver.update(ContentUris.withAppendedId(RssContract.ItemUri.CONTENT_URI, id), item, null, null);
                keptIds.add(Long.toString(id));
            }
        }

        // When no ids were kept, the selection stays channel_id=?, which deletes every item of the
        // channel.
        if (removeItemsNotInFeed) {
            StringBuilder selection = new StringBuilder(RssContract.ItemUri.CHANNEL_ID + "=?");
            if (!keptIds.isEmpty()) {
                selection.append(" AND ").append(BaseColumns._ID).append(" NOT IN (?");
                for (int i = 1; i < keptIds.size(); i++) {
                    selection.append(",?");
                }
                selection.append(")");
            }
            // The channel id goes first to fill channel_id=?; for example, kept ids 5 and 9 give
            // channel_id=? AND _id NOT IN (?,?) with args {channel, 5, 9}.
            keptIds.add(0, channel);
            resolver.delete(RssContract.ItemUri.CONTENT_URI, selection.toString(), keptIds.toArray(new String[0]));
        }
    }
}
