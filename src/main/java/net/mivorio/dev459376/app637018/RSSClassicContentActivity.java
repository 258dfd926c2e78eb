/*
 * Builds the pager that pages through one channel's items, one fragment per cursor row, each given
 * the item's title, link, body and a relative publish time. It also picks the options menu from
 * the link of the page currently shown.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

/**
 * This class shows item content in a pager.
 */
public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected final CursorPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(RSSClassicContentActivity.this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createPager() {
        // The layout set in setContentView must hold a WebViewPager with id pager, or this cast
        // fails.
        return (WebViewPager) findViewById(R.id.pager);
    }

    public final class ClassicPagerAdapter extends CursorPagerAdapter {

        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            String body = getBodyText(cursor);

            String publishDate = "";
            int index = cursor.getColumnIndexOrThrow("pubdate");
            String pubDate = cursor.getString(index);
            if ((pubDate != null) && (!pubDate.equals(""))) {
                Date publishedDate = DateUtils2.parse(pubDate);
                Date now = new Date();
                if (publishedDate != null) {
                    publishDate = DateUtils2.getRelativeTime(publishedDate, now);
                }
            }

            return RSSContentFragment.newInstance(title, link, body, publishDate, openLinkInApp);
        }

    }

    @Override
    protected final int getMenuResId() {
        String link = "";
        Cursor cursor = pagerAdapter.getCursor();
        if ((cursor != null) && (pager != null)) {
            int position = pager.getCurrentItem();
            if (cursor.moveToPosition(position)) {
                int index = cursor.getColumnIndexOrThrow("link");
                link = cursor.getString(index);
            }
        }
        return openLinkInApp && (link != null) && !link.equals("")
                ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

}
