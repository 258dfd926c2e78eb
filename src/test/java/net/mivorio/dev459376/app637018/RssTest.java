/*
 * Exercises the RSS screen Rss79380 and its post pager RSSClassicContentActivity against a local
 * FeedServer. Each test serves a feed, opens the list (which queues an RssService fetch), runs
 * that fetch by hand and waits for the adapter to reach the expected row count. Other helpers tap
 * a row to open the pager, or replace the served feed and trigger a refresh. The fetch is never
 * run by the system here: it runs only when runService takes the queued intent, so a test that
 * skips runService sees a fetch that never finished. The stored posts live in the app's content
 * provider and outlast the activities, which lets a later screen show them without a fetch.
 */
package net.mivorio.dev459376.app637018;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import static net.mivorio.dev459376.app637018.AppDriver.idle;
import static net.mivorio.dev459376.app637018.AppDriver.recycler;
import static net.mivorio.dev459376.app637018.AppDriver.refreshItem;
import static net.mivorio.dev459376.app637018.AppDriver.row;
import static net.mivorio.dev459376.app637018.AppDriver.text;
import static net.mivorio.dev459376.app637018.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssTest {

    private static final String PATH = "/rss.xml";
    private static final String URL = FeedServer.BASE + PATH;
    private static final long HOUR = 3600000L;

    private FeedServer server;
    /**
     * Captured once per test, so the pubDates that serve writes and the relative times the tests
     * expect share one reference point.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws IOException {
        server = new FeedServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** An RSS 2.0 feed of the posts numbered k, each published k hours ago. */
    private void serve(int... posts) {
        // Locale.US keeps English day and month names, as the RFC 822 dates of RSS require
        // whatever the default locale is; post 2 gets a date exactly two hours before now.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
        for (int k : posts) {
            xml.append("<item><title>Post ").append(k).append("</title><link>").append(FeedServer.BASE)
                    .append("/post/").append(k).append("</link><description><![CDATA[<p>Body ").append(k)
                    .append("</p>]]></description><pubDate>").append(rfc822.format(new Date(now - k * HOUR)))
                    .append("</pubDate></item>");
        }
        // Tests call serve again for the same path and expect the new feed to be fetched, so they
        // rely on a later serve replacing the earlier response.
        server.serve(PATH, "application/rss+xml", xml.append("</channel></rss>").toString());
    }

    /** Runs the fetch the screen asked for, as the system would. */
    private static void runService() {
        // The next started service is taken off Robolectric's queue, so a second call only finds
        // an intent if the app queued another fetch in between.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no fetch started", intent);
        // handleIntent runs the fetch on this thread, and idle() then runs the work it left for
        // the main looper before the caller checks the list.
        Robolectric.buildIntentService(RssService.class, intent).create().handleIntent();
        idle();
    }

    private static Rss79380 openLoadedList(int count) throws InterruptedException {
        // setup() takes the activity through create, start and resume, and on a first visit that
        // queues the fetch that runService runs.
        Rss79380 list = Robolectric.buildActivity(Rss79380.class).setup().get();
        runService();
        waitFor(() -> recycler(list).getAdapter().getItemCount() == count);
        return list;
    }

    private static View page(RSSClassicContentActivity content) {
        // Asks the adapter for the fragment at the current page. Its view stays null until that
        // fragment has created it, which is why callers wait on page(content) != null.
        Fragment fragment = (Fragment) content.pagerAdapter.instantiateItem(content.pager, content.pager.getCurrentItem());
        return fragment.getView();
    }

    private static RSSClassicContentActivity openPost(Rss79380 list, int position) throws InterruptedException {
        // The tapped row must start the pager activity; the intent it started is used as is, so
        // whatever position and feed it carries reaches the pager.
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        int count = recycler(list).getAdapter().getItemCount();
        // The pager has to hold every post in the list and open on the tapped one, and the wait
        // lasts until that page's view exists.
        waitFor(() -> content.pagerAdapter.getCount() == count && content.pager.getCurrentItem() == position
                && page(content) != null);
        return content;
    }

    @Test
    public void listShowsTheFeedsPosts() throws Exception {
        serve(1, 2, 3);
        Rss79380 list = openLoadedList(3);

        View first = row(list, 0);
        assertEquals("Post 1", text(first, R.id.item_title));
        // The expected date text comes from the same DateUtils2 helper, for a post an hour old, so
        // the test does not depend on how it words times.
        assertEquals(DateUtils2.getRelativeTime(new Date(now - HOUR), new Date()), text(first, R.id.item_date));
        // The CDATA description holds <p>Body 1</p>, and the row shows only its text.
        assertEquals("Body 1", text(first, R.id.item_summary));
        // Rows are newest first: post 3, three hours old, comes last.
        assertEquals("Post 3", text(row(list, 2), R.id.item_title));
    }

    @Test
    public void refreshAddsTheNewPostWithoutDuplicates() throws Exception {
        serve(1, 2, 3);
        Rss79380 list = openLoadedList(3);

        // Post 0 is dated now, so it is the newest; four rows rather than seven show that the
        // three posts already stored were not added a second time.
        serve(0, 1, 2, 3);
        list.onOptionsItemSelected(refreshItem(list));
        runService();
        waitFor(() -> recycler(list).getAdapter().getItemCount() == 4);
        assertEquals("Post 0", text(row(list, 0), R.id.item_title));
    }

    @Test
    public void reopenedWithinFiveMinutesDoesNotFetch() throws Exception {
        serve(1, 2, 3);
        ActivityController<Rss79380> first = Robolectric.buildActivity(Rss79380.class).setup();
        runService();
        // Destroying the first screen leaves the fetched posts and the channel's last update
        // stored.
        first.pause().stop().destroy();

        Rss79380 again = Robolectric.buildActivity(Rss79380.class).setup().get();
        // A second visit right after a completed fetch must queue no fetch, yet still show the
        // three stored posts; the server saw exactly one request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        waitFor(() -> recycler(again).getAdapter().getItemCount() == 3);
        assertEquals(1, server.hits(PATH));
    }

    @Test
    public void staleOrUnfinishedFetchIsFetchedAgain() throws Exception {
        // A channel row for URL is stored as fetched six minutes ago, one minute past the window
        // that reopenedWithinFiveMinutesDoesNotFetch relies on.
        ContentValues channel = new ContentValues();
        channel.put("title", URL);
        channel.put("link", URL);
        // DateUtils2.format writes the time in the form the app reads back with DateUtils2.parse.
        channel.put("last_update", DateUtils2.format(new Date(now - 6 * 60000)));
        RuntimeEnvironment.getApplication().getContentResolver().insert(RssContract.ChannelUri.CONTENT_URI, channel);

        // Over five minutes old: fetched
        ActivityController<Rss79380> stale = Robolectric.buildActivity(Rss79380.class).setup();
        // runService is not called, so this fetch never runs and the channel is never marked as
        // updated.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Left before the fetch ended: last_update stays empty, so the next visit fetches
        stale.pause().stop().destroy();
        Robolectric.buildActivity(Rss79380.class).setup();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void tapOpensThePagerOnThatPostAndSwipeShowsTheNext() throws Exception {
        serve(1, 2, 3);
        // Position 1 is Post 2, the second newest.
        RSSClassicContentActivity content = openPost(openLoadedList(3), 1);

        View page = page(content);
        assertEquals("Post 2", text(page, R.id.rss_content_title));
        WebView body = (WebView) page.findViewById(R.id.rss_content_body);
        // The body is loaded as HTML with loadDataWithBaseURL, and the post's description is part
        // of that data.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Body 2"));

        content.pager.beginFakeDrag();
        // Drags the content left by 60% of the pager's width, a swipe toward the next, older post.
        content.pager.fakeDragBy(-0.6f * content.pager.getWidth());
        content.pager.endFakeDrag();
        waitFor(() -> content.pager.getCurrentItem() == 2 && page(content) != null);
        assertEquals("Post 3", text(page(content), R.id.rss_content_title));
    }

    @Test
    public void shareInThePagerSendsTitleAndLink() throws Exception {
        serve(1, 2, 3);
        RSSClassicContentActivity content = openPost(openLoadedList(3), 1);

        shadowOf(content).clickMenuItem(R.id.share);
        Intent share = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With a title, the shared text is "title: link".
        assertEquals("Post 2: " + FeedServer.BASE + "/post/2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPostWithoutTitleSharesItsLink() throws Exception {
        // This single item has a link and a description but no title.
        server.serve(PATH, "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                + "<item><link>" + FeedServer.BASE + "/post/1</link><description>One</description></item></channel></rss>");
        RSSClassicContentActivity content = openPost(openLoadedList(1), 0);

        shadowOf(content).clickMenuItem(R.id.share);
        // Without a title, the shared text is the link alone, with no colon prefix.
        assertEquals(FeedServer.BASE + "/post/1", shadowOf(content).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedFetchHidesProgressAndKeepsThePosts() throws Exception {
        serve(1, 2, 3);
        Rss79380 list = openLoadedList(3);

        // The feed now answers 500, so the refresh fetch fails.
        server.serve(PATH, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8), 0);
        list.onOptionsItemSelected(refreshItem(list));
        runService();
        // A refresh item that has no action view left means no progress view is still showing
        // after the failure.
        assertNull(refreshItem(list).getActionView());
        assertEquals(3, recycler(list).getAdapter().getItemCount());
        // The failure keeps the three stored rows and does not close the screen.
        assertFalse(list.isFinishing());
    }

    @Test
    public void atomEntriesAreStored() throws Exception {
        // The entry has two links, one marked rel="enclosure" and one plain, plus a summary,
        // escaped HTML content, and both published and updated times.
        server.serve(PATH, "application/atom+xml", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Feed</title><entry><title>Atom post</title>"
                + "<link rel=\"enclosure\" href=\"" + FeedServer.BASE + "/a.mp3\"/><link href=\"" + FeedServer.BASE + "/atom/1\"/>"
                + "<published>2024-05-01T10:00:00+02:00</published><updated>2024-05-02T10:00:00Z</updated>"
                + "<summary>Short</summary><content type=\"html\">&lt;p&gt;Long&lt;/p&gt;</content></entry></feed>");
        openLoadedList(1);

        Cursor item = RuntimeEnvironment.getApplication().getContentResolver().query(RssContract.ItemUri.CONTENT_URI,
                null, null, null, null);
        assertTrue(item.moveToFirst());
        assertEquals("Atom post", item.getString(item.getColumnIndexOrThrow("title")));
        // The stored link is the plain link, not the enclosure.
        assertEquals(FeedServer.BASE + "/atom/1", item.getString(item.getColumnIndexOrThrow("link")));
        assertEquals("Short", item.getString(item.getColumnIndexOrThrow("summary")));
        // The content's escaped markup is stored decoded, apart from the summary.
        assertEquals("<p>Long</p>", item.getString(item.getColumnIndexOrThrow("content")));
        // pubdate comes from published, not updated: 10:00 at +02:00 is 08:00 UTC.
        assertEquals(Instant.parse("2024-05-01T08:00:00Z").toEpochMilli(),
                DateUtils2.parse(item.getString(item.getColumnIndexOrThrow("pubdate"))).getTime());
        item.close();
    }
}
