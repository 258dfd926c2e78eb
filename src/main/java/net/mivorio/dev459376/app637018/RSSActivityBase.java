/*
 * Shows one feed's posts in a RecyclerView fed by a CursorLoader over the item table, and decides
 * when to ask RssService to refetch the feed. onCreate and onResume register a start receiver and
 * call loadFeed. loadFeed inserts the channel row and reads its last_update, then starts the
 * service when the fetch is forced or the last one is over five minutes old. A response receiver
 * registered for that fetch hides progress and stamps last_update once the service reports the URL
 * done. showProgress and hideProgress share refreshPending, so progress asked for before the menu
 * exists appears when onCreateOptionsMenu sets refreshItem. onPause removes both receivers and
 * stops the service, and subclasses supply the URL, adapter, link mode and target activities.
 */
package net.mivorio.dev459376.app637018;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * This is a base class for any activity that displays a list of posts.
 */
public abstract class RSSActivityBase extends MivorioActivity implements
        LoaderManager.LoaderCallbacks, ItemAdapter.ItemClickListener, ItemAdapter.ItemShareListener {

    /**
     * Receives the broadcasts that match the filter loadFeed registers it with. Only a message
     * whose URL equals feedUrl and whose STARTING flag is false ends the fetch.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get msg
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals(FEED_STARTING_ACTION)) {
                // Always show progress
                showProgress();
            } else if ((url != null) && (url.equals(feedUrl))) {
                // A STARTING message keeps the spinner. A finished one hides it and drops this
                // receiver, which lets the next loadFeed call pass its pending guard. It then
                // records the completion time.
                if (starting) {
                    showProgress();
                } else {
                    hideProgress();
                    unregisterResponseReceiver();

                    // Update last_update date
                    String currentDate = DateUtils2.getCurrentDate();
                    ContentResolver resolver = RSSActivityBase.this.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", currentDate);
                    // The date stamped here is what loadFeed's five-minute check reads next time.
                    // loadFeed blanked this column when the fetch began, so a fetch that never
                    // reaches this point leaves it empty and forces a fetch on the next call.
                    resolver.update(RssContract.ChannelUri.CONTENT_URI,
                            values,
                            BaseColumns._ID + "=?",
                            new String[]{
                                    "" + channelId
                            }
                    );
                }
            }
        }
    }
    /**
     * Action that RSSStartReceiver filters on; RSSResponseReceiver also tests for it by name.
     */
    private static final String FEED_STARTING_ACTION = "net.mivorio.dev459376.app637018.intent.action.FEED_STARTING";
    /**
     * -1 means not yet resolved; onCreate fills it from FeedHelper.getFeedId only while it is
     * still -1. It is used for the title passed to the content activity.
     */
    int feedId = -1;
    /**
     * Each onCreate sets it from its own getFeedUrl, and both receivers compare broadcast URLs
     * against it.
     */
    private String feedUrl;
    /**
     * Stays -1 until loadFeed parses it from the inserted channel URI. It keys the item query, the
     * last_update updates and the service request.
     */
    private long channelId = -1;
    /**
     * Non-null exactly while a fetch started by loadFeed is outstanding, and loadFeed returns
     * early while it is set.
     */
    private RSSResponseReceiver responseReceiver;
    /**
     * Non-null while registered; registerStartReceiver and onPause keep it in step with the actual
     * registration.
     */
    private RSSStartReceiver startReceiver;
    private int retryCount = 0;
    private int errorCount = 0;
    private int loadCount = 0;
    private int flags = 0;

    /**
     * Shows progress whenever any component broadcasts FEED_STARTING for this feed's URL, even if
     * this activity has no fetch outstanding.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get msg
            String url = intent.getStringExtra("URL");
            if ((url != null) && (url.equals(feedUrl))) {
                showProgress();
            }
        }
    }

    /**
     * Null until onCreateOptionsMenu runs. refreshPending remembers a showProgress call made
     * before then, so the spinner can be applied once the item exists.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected ItemAdapter adapter;

    /**
     * Does nothing while a receiver is already registered, so the back-to-back calls from onCreate
     * and onResume register only one.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter startFilter = new IntentFilter(FEED_STARTING_ACTION);
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    /**
     * Must return one of the LinkMode constants; any other value makes onItemClicked do nothing.
     */
    protected abstract int getLinkMode();

    public static final class LinkMode {

        public static final int DETAIL = 1;

        public static final int IN_APP = 2;

        public static final int EXTERNAL = 3;

        protected LinkMode() {

        }
    }

    @Override
    public final void onItemClicked(Cursor cursor, int position) {
        if (position >= 0) {
            // Get link from current position
            int index = cursor.getColumnIndexOrThrow("link");
            String link = cursor.getString(index);
            Intent intent = null;
            switch (getLinkMode()) {

                case LinkMode.DETAIL:
                    intent = new Intent(RSSActivityBase.this, getListActivityClass());
                    // CLEAR_TOP brings back an existing instance of the target in the task and
                    // finishes the activities above it, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    // POSITION and CHANNELID let RSSContentActivity run the same channel_id query
                    // with the same projection and open the pager on the tapped row.
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedHelper.getFeedTitle(RSSActivityBase.this, feedId));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss79380);
                    break;

                case LinkMode.IN_APP:
                    intent = new Intent(RSSActivityBase.this, getListActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedHelper.getFeedTitle(RSSActivityBase.this, feedId));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss79380);
                    break;

                case LinkMode.EXTERNAL:
                    try {
                        UrlLauncher.openUrl(this, link);
                    } catch (ActivityNotFoundException e) {
                        // No app can open the URL, so the user gets a short error toast instead of
                        // a crash.
                        Toast.makeText(RSSActivityBase.this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();

                    }
                    break;

            }
            // Stays null for EXTERNAL or an unknown mode, so nothing further is launched.
            if (intent != null) {
                try {
                    IntentLauncher.launch(this, intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    /**
     * Returns at once while a fetch is outstanding or the URL is null or empty. With showProgress
     * true (the refresh menu) a fetch is forced. With false, a fetch happens only when last_update
     * is empty, unparsable or more than five minutes old. For example, last_update 10:00 at 10:04
     * gives a next update of 10:05, which compares after now, so nothing is fetched; at 10:06 it
     * is fetched.
     */
    public final void loadFeed(boolean showProgress) {
        // Return if already pending
        if ((responseReceiver != null)
                || (feedUrl == null)
                || (feedUrl.equals(""))) {
            return;
        }

        ContentResolver resolver = RSSActivityBase.this.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        // The returned URI names the channel row; its trailing id becomes channelId below.
        Uri uri = resolver.insert(RssContract.ChannelUri.CONTENT_URI, values);

        String currentDate = DateUtils2.getCurrentDate();
        Cursor cursor = resolver.query(
                uri,
                null,
                null,
                null,
                null
        );
        boolean fetchFeed = false;
        // If the query gives no row, fetchFeed stays false and channelId keeps its old value, so
        // no fetch is started.
        if ((cursor != null) && (cursor.moveToFirst())) {
            // Update member variables
            channelId = ContentUris.parseId(uri);
            if (!showProgress) {
                // Check last update
                int index = cursor.getColumnIndexOrThrow("last_update");
                String lastUpdate = cursor.getString(index);
                if ((lastUpdate != null) && (!lastUpdate.equals(""))) {
                    Date theLastUpdate = DateUtils2.parse(lastUpdate);
                    if (theLastUpdate != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(theLastUpdate);
                        calendar.add(Calendar.MINUTE, 5);
                        Date nextUpdate = calendar.getTime();
                        Date current = DateUtils2.parse(currentDate);
                        // Starting at -1 means that a date which fails to parse counts as overdue,
                        // so it leads to a fetch rather than a skip.
                        int compare = -1;
                        if ((nextUpdate != null) && (current != null)) {
                            compare = nextUpdate.compareTo(current);
                        }
                        if (compare < 0) {
                            // We need to fetch if (last update + 5 minutes) is
                            // earlier than now
                            fetchFeed = true;
                        }
                    } else {
                        fetchFeed = true;
                    }
                } else {
                    fetchFeed = true;
                }
            } else {
                fetchFeed = true;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        if (fetchFeed) {
            // prepareLoad runs only for automatic loads; the refresh-menu path skips it.
            if (!showProgress) {
                prepareLoad();
            }

            // Listen for RssService responses
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev459376.app637018.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new RSSResponseReceiver();
            // Registering before startService means the service's completion broadcast cannot
            // arrive before anything listens for it.
            registerReceiver(responseReceiver, filter);
            // Set last update to empty string
            ContentValues emptyValues = new ContentValues();
            emptyValues.put("last_update", "");
            resolver.update(RssContract.ChannelUri.CONTENT_URI,
                    emptyValues,
                    BaseColumns._ID + "=?",
                    new String[]{
                            "" + channelId
                    }
            );
            // Hands the service the URL and channel row to fill, plus the subclass's media flag.
            Intent msg = new Intent(RSSActivityBase.this, RssService.class);
            msg.putExtra("URL", feedUrl);
            msg.putExtra("CHANNEL_ID", channelId);
            msg.putExtra("MEDIA_SUPPORT", isMediaSupported());
            msg.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
            startService(msg);
        } else {
            unregisterResponseReceiver();
        }
    }

    protected abstract String getFeedUrl();

    @Override
    public final void onItemShared(Cursor cursor, int position) {
        if (position >= 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            int index = cursor.getColumnIndexOrThrow("title");
            String title = cursor.getString(index);
            index = cursor.getColumnIndexOrThrow("link");
            String link = cursor.getString(index);
            if ((title != null) && (!title.equals(""))) {
                link = title + ": " + link;
            }
            intent.putExtra(Intent.EXTRA_TEXT, link);

            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

    protected abstract boolean isMediaSupported();

    protected abstract ItemAdapter createAdapter();

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    protected abstract String getAnalyticsType();

    protected abstract void onLoadStopped();

    protected abstract void prepareLoad();

    protected abstract Class<?> getListActivityClass();

    protected abstract Intent getUpIntent();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Does nothing when no fetch receiver is registered, so onPause, loadFeed and the receiver
     * itself may all call it.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Without a menu item yet, this only sets refreshPending, and onCreateOptionsMenu replays it.
     */
    protected final void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * onLoadStopped is always called, even when the menu does not exist yet. Clearing
     * refreshPending stops a later menu from showing a stale spinner.
     */
    protected final void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        onLoadStopped();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = createAdapter();
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
            onToolbarColorsFromTheme();
        }

        feedUrl = getFeedUrl();

        if (feedId == -1) {
            feedId = FeedHelper.getFeedId(this);
        }

        registerStartReceiver();

        loadFeed(false);

        // Loader
        if ((feedUrl != null) && (!feedUrl.equals(""))) {
            // Loader id 1 is the only id that onLoadFinished acts on.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdHelper.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = {BaseColumns._ID, "title",
                "summary", "description", "content", "link",
                "media_link", "pubdate", "_data",
                "thumb"};
        String selection = "channel_id = ?";
        String[] selectionArgs = {
                Long.toString(channelId)
        };
        return new CursorLoader(this,
                RssContract.ItemUri.CONTENT_URI, projection,
                selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu may be built after loadFeed already asked for progress; the pending request is
        // applied now.
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            showProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader cursorLoader, Object o) {
        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        Cursor cursor = (Cursor) o;
        switch (cursorLoader.getId()) {
            case 1:
                adapter.swapCursor(cursor);
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader cursorLoader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Forces a fetch unless one is already outstanding, which loadFeed's guard enforces.
            case R.id.refresh: {
                loadFeed(true);
                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return (result);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;

        }
        unregisterResponseReceiver();

        hideProgress();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();

        loadFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onToolbarColorsReady(int background, int foreground) {
        if (this.adapter != null) {
            this.adapter.setToolbarColor(background);
        }
    }

}
