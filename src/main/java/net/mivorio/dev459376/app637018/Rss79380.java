/*
 * Supplies the settings RSSActivityBase asks for in order to show one fixed feed. The URL comes
 * from a string resource, links use detail mode with RSSClassicContentActivity, media is off, and
 * rows use a plain ItemAdapter. The load hooks do nothing, and the activity inflates its own menu
 * before deferring to the base class.
 */
package net.mivorio.dev459376.app637018;

import android.content.Intent;
import android.view.Menu;

/**
 * The RSS feed list: the posts of the feed named in R.string.rss79380_feed_url.
 */
public class Rss79380 extends RSSActivityBase {

    /**
     * One static checker is shared by every instance of this activity.
     */
    private static ParentChecker helper = new ParentChecker();

    @Override
    protected String getAnalyticsType() {
        return "RSS";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss79380);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.rss79380_feed_url);
    }

    @Override
    protected int getLinkMode() {
        return LinkMode.DETAIL;
    }

    @Override
    protected Class<?> getListActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected Intent getUpIntent() {
        Intent intent = new Intent(this, Rss79380.class);
        // CLEAR_TOP returns to an existing instance of this activity and finishes any activities
        // above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected boolean isMediaSupported() {
        return false;
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new ItemAdapter(this, this);
    }

    @Override
    protected void onLoadStopped() {
    }

    @Override
    protected void prepareLoad() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss79380, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
