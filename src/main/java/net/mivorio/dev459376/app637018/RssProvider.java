/*
 * Serves two SQLite tables, channel and item, through content URIs. A table URI addresses all of
 * that table's rows, and a URI ending in a numeric id addresses one row. Every operation maps its
 * URI to a table with table(), and for single-row URIs where() and whereArgs() add an _id
 * condition to the caller's selection. Channel inserts are deduplicated by link, item lists
 * default to newest first, and writes that change rows notify observers of the URI, so cursors
 * tied to it in query can reload.
 */
package net.mivorio.dev459376.app637018;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Stores the RSS channels and their items in SQLite (see RssContract).
 */
public class RssProvider extends ContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;

    /**
     * URIs that match nothing give NO_MATCH, which table() turns into an IllegalArgumentException
     * and getType turns into null.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(RssContract.AUTHORITY, RssContract.ChannelUri.TABLE, CHANNELS);
        // The /# pattern matches one numeric segment: channel/7 gives CHANNEL_ID, while
        // channel/abc matches nothing.
        MATCHER.addURI(RssContract.AUTHORITY, RssContract.ChannelUri.TABLE + "/#", CHANNEL_ID);
        MATCHER.addURI(RssContract.AUTHORITY, RssContract.ItemUri.TABLE, ITEMS);
        MATCHER.addURI(RssContract.AUTHORITY, RssContract.ItemUri.TABLE + "/#", ITEM_ID);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Schema version 1; onCreate builds both tables the first time the database file is
            // created.
            super(context, "rss.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT,"
                    + " last_update TEXT)");
            db.execSQL("CREATE TABLE item (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                    + " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT,"
                    + " pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the file lazily, on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Dir types answer table URIs and item types answer single-row URIs.
        switch (MATCHER.match(uri)) {
            case CHANNELS:
                return "vnd.android.cursor.dir/vnd." + RssContract.AUTHORITY + ".channel";
            case CHANNEL_ID:
                return "vnd.android.cursor.item/vnd." + RssContract.AUTHORITY + ".channel";
            case ITEMS:
                return "vnd.android.cursor.dir/vnd." + RssContract.AUTHORITY + ".item";
            case ITEM_ID:
                return "vnd.android.cursor.item/vnd." + RssContract.AUTHORITY + ".item";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The default order applies only to the item table URI; a caller's own sortOrder, and
        // every other URI, is used unchanged.
        if ((sortOrder == null) && (MATCHER.match(uri) == ITEMS)) {
            // Newest posts first; pubdate is stored in a sortable form by RssService
            sortOrder = RssContract.ItemUri.PUBDATE + " DESC, " + BaseColumns._ID + " ASC";
        }
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Ties the cursor to this URI, so a notifyChange from insert, update or delete lets its
        // users requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        long id = -1;
        if (RssContract.ChannelUri.TABLE.equals(table)) {
            // A feed keeps one channel row: inserting a known link returns the stored row
            Cursor cursor = db.query(table, new String[]{BaseColumns._ID},
                    RssContract.ChannelUri.LINK + "=?",
                    new String[]{values.getAsString(RssContract.ChannelUri.LINK)}, null, null, null);
            // If several rows share the link, the first one returned is used.
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        if (id == -1) {
            id = db.insert(table, null, values);
            if (id == -1) {
                // A failed insert returns null and sends no notification.
                return null;
            }
            // Only a new row notifies; returning an existing channel changes nothing.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // For example, row 7 inserted through the channel URI gives that URI with /7 appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        // A zero-row update sends no notification, so cursors are not made to requery for nothing.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri),
                where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return RssContract.ChannelUri.TABLE;
            case ITEMS:
            case ITEM_ID:
                return RssContract.ItemUri.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean isRow(Uri uri) {
        int match = MATCHER.match(uri);
        return (match == CHANNEL_ID) || (match == ITEM_ID);
    }

    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        String byId = BaseColumns._ID + "=?";
        // Parentheses keep an OR in the caller's selection from escaping the id test: selection
        // title=? on item/42 gives (title=?) AND _id=?.
        return ((selection == null) || selection.equals("")) ? byId : "(" + selection + ") AND " + byId;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        // The id goes last, matching the _id=? that where() places last; for example, args {x} on
        // item/42 become {x, 42}.
        String id = uri.getLastPathSegment();
        if (selectionArgs == null) {
            return new String[]{id};
        }
        String[] args = new String[selectionArgs.length + 1];
        System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        args[selectionArgs.length] = id;
        return args;
    }
}
