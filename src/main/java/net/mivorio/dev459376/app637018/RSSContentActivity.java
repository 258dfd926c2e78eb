/*
 * Shows the items of one channel in a ViewPager, one page per cursor row, starting at the position
 * passed by the list activity. onCreate reads the extras, builds the pager and adapter through
 * subclass hooks, and starts loader 1. Each cursor that loader delivers is swapped into the
 * adapter, and the pager then jumps to the starting position. The options menu shares the current
 * item, and Up launches the passed intent or otherwise falls into the share branch.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base class for activities that show item content in a pager.
 */
public abstract class RSSContentActivity extends MivorioActivity implements
        LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {

    /**
     * Falls back from content to description to summary, treating an empty string like a missing
     * value. The result is never null. For example, content "", description null and summary "S"
     * give "S", while a null summary gives "".
     */
    protected static String getBodyText(Cursor cursor) {
        int index = cursor.getColumnIndexOrThrow("content");
        String body = cursor.getString(index);
        if ((body == null) || (body.equals(""))) {
            index = cursor.getColumnIndexOrThrow("description");
            body = cursor.getString(index);
        }
        if ((body == null) || (body.equals(""))) {
            index = cursor.getColumnIndexOrThrow("summary");
            body = cursor.getString(index);
            if (body == null) {
                body = "";
            }
        }
        return body;
    }
    String feedTitle = "";
    boolean openLinkInApp = false;
    int lastPosition = -1;
    /**
     * Keeps 0 when the activity starts without extras, but becomes -1 when extras exist without
     * CHANNELID.
     */
    private long channelId = 0;
    /**
     * Keeps -1 without extras, but becomes 0 when extras lack POSITION; onLoadFinished scrolls to
     * it.
     */
    private int position = -1;
    private boolean suppressAdMob;
    private boolean suppressAds;
    private Intent upIntent;
    private boolean onlyFeedItems = false;

    protected CursorPagerAdapter pagerAdapter;
    protected ViewPager pager;

    protected abstract CursorPagerAdapter createPagerAdapter();

    /**
     * These bodies are empty, so page changes trigger nothing in this class.
     */
    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    protected abstract ViewPager createPager();

    @Override
    public final void onPageSelected(int position) {

    }

    protected abstract int getMenuResId();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            position = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = (Intent) extras.getParcelable("UP_INTENT");
            onlyFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }
        // A missing title extra is stored as an empty string, so the toolbar title is never null.
        if (feedTitle == null) {
            feedTitle = "";
        }
        setToolbarTitle(feedTitle);

        pager = createPager();
        // Keeps two pages on each side of the current one alive, so nearby items need not rebuild
        // their fragments.
        pager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Started after the adapter is attached, so onLoadFinished always has an adapter to swap
        // the cursor into.
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds) {
            // Setup ads
            LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdHelper.setupBanner(this, ll);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = {BaseColumns._ID, "title",
                "summary", "description", "content", "link",
                "media_link", "pubdate", "_data",
                "thumb"};
        String selection = "channel_id = ?";
        String channelIdStr = Long.toString(channelId);
        String[] selectionArgs = {
                channelIdStr
        };
        if (onlyFeedItems) {
            SharedPreferences lastUpdateDates = getSharedPreferences("net.mivorio.dev459376.app637018.RssRefreshDates", Context.MODE_PRIVATE);
            String lastUpdate = null;
            if (lastUpdateDates != null) {
                // Get last update based on the current channel ID
                lastUpdate = lastUpdateDates.getString(channelIdStr, null);
            }
            if (lastUpdate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[]{
                        channelIdStr, lastUpdate
                };
            }
        }
        return new CursorLoader(this, RssContract.ItemUri.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resources.
        MenuInflater menuInflater = getMenuInflater();
        // getMenuResId may read the pager's cursor, which can still be empty here, so a subclass
        // must cope with that.
        menuInflater.inflate(getMenuResId(), menu);
        // Share menu item
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader cursorLoader, Object o) {
        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        Cursor cursor = (Cursor) o;
        switch (cursorLoader.getId()) {
            case 1:
                if (pagerAdapter != null) {
                    pagerAdapter.swapCursor(cursor);
                }
                // Scroll the pager to specified position
                if (pager != null) {
                    pager.setCurrentItem(position, false);
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader cursorLoader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (upIntent != null) {
                    IntentLauncher.launch(this, upIntent);
                    break;
                }
                // else do what we do for R.id.share
            case R.id.share:
                // Share the current item
                Intent shareIntent = null;
                int position = pager.getCurrentItem();
                Cursor cursor = pagerAdapter.getCursor();
                // Nothing is shared when the cursor is missing or empty. Otherwise the text is
                // "title: link", or just the link when the title is missing or empty; for
                // example, title T and link L give "T: L".
                if ((position >= 0) && (cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToPosition(position);
                    int index = cursor.getColumnIndexOrThrow("title");
                    String title = cursor.getString(index);
                    index = cursor.getColumnIndexOrThrow("link");
                    String link = cursor.getString(index);

                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String shareText = title;
                    if ((shareText == null) || shareText.equals("")) {
                        shareText = link;
                    } else {
                        shareText += ": " + link;
                    }
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return (result);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
