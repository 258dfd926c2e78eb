package net.mivorio.dev459376.app637018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {

    private static final String FEED = "/podcast.xml";
    private static final String PLAYLIST_FILE = "Podcast25134_playlist.json";

    private FeedServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        server = new FeedServer();
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("robolectric.bindRealServices");
    }

    private static String feed(int episodes) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Test cast</title><link>http://127.0.0.1:18080/</link><description>All about tests</description>");
        for (int i = 1; i <= episodes; i++) {
            xml.append("<item><title>Episode ").append(i).append("</title>")
                    .append("<description>About episode ").append(i).append("</description>")
                    .append("<pubDate>").append(new String[]{"Mon", "Tue", "Wed", "Thu"}[i - 1]).append(", 0").append(i).append(" Mar 2021 10:00:00 +0000</pubDate>")
                    .append("<enclosure url=\"http://127.0.0.1:18080/ep").append(i).append(".mp3\" type=\"audio/mpeg\" length=\"1000\"/>")
                    .append("<itunes:duration>10:00</itunes:duration></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next request the screen sent to the playlist manager, as the IntentService would. */
    private boolean runManager() {
        idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && Podcast25134_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(Podcast25134_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                idle();
                return true;
            }
        }
        return false;
    }

    private ActivityController<Podcast25134> start() {
        ActivityController<Podcast25134> controller = Robolectric.buildActivity(Podcast25134.class).setup();
        while (runManager()) {
        }
        return controller;
    }

    private static RecyclerView list(Podcast25134 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> rows(Podcast25134 activity, int id) {
        RecyclerView list = list(activity);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static MenuItem refreshItem(Podcast25134 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void listsTheFeedsEpisodesWithTitlesAndDates() {
        server.serve(FEED, "application/rss+xml", feed(3));

        Podcast25134 activity = start().get();

        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3"), rows(activity, R.id.title_text));
        assertEquals(Arrays.asList("Mar 1, 2021", "Mar 2, 2021", "Mar 3, 2021"), rows(activity, R.id.date_text));
    }

    @Test
    public void refreshShowsAnEpisodeAddedToTheFeed() {
        server.serve(FEED, "application/rss+xml", feed(3));
        Podcast25134 activity = start().get();
        server.serve(FEED, "application/rss+xml", feed(4));

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        while (runManager()) {
        }

        assertEquals(4, rows(activity, R.id.title_text).size());
        assertNull(refreshItem(activity).getActionView());
    }

    @Test
    public void startedAgainWithin24HoursTheListComesFromTheSavedFile() {
        server.serve(FEED, "application/rss+xml", feed(3));
        start().pause().stop().destroy();
        while (runManager()) {
        }
        server.serve(FEED, "application/rss+xml", feed(4));

        Podcast25134 activity = start().get();

        assertEquals(1, server.hits(FEED));
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3"), rows(activity, R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Podcast25134_PlaylistManager.readStatus(activity));
    }

    @Test
    public void aSavedListOlderThan24HoursIsFetchedAgain() throws Exception {
        server.serve(FEED, "application/rss+xml", feed(3));
        start().pause().stop().destroy();
        while (runManager()) {
        }
        JSONObject saved;
        try (Scanner in = new Scanner(new FileInputStream(context.getFileStreamPath(PLAYLIST_FILE)), "UTF-8")) {
            saved = new JSONObject(in.useDelimiter("\\A").next());
        }
        saved.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(PLAYLIST_FILE))) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        server.serve(FEED, "application/rss+xml", feed(4));

        Podcast25134 activity = start().get();

        assertEquals(2, server.hits(FEED));
        assertEquals(4, rows(activity, R.id.title_text).size());
    }

    @Test
    public void aFeedAnswering404EndsWithTheProgressHidden() {
        server.serve(FEED, 404, "text/plain", "gone".getBytes(StandardCharsets.UTF_8), 0);
        Podcast25134 activity = Robolectric.buildActivity(Podcast25134.class).setup().get();

        assertTrue(runManager());
        assertNotNull(refreshItem(activity).getActionView());
        assertTrue(runManager());

        assertNull(refreshItem(activity).getActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast25134_PlaylistManager.readStatus(activity));
        assertEquals(0, rows(activity, R.id.title_text).size());
    }

    @Test
    public void withoutNetworkTheListIsBuiltFromTheResourceArrays() {
        server.serve(FEED, "application/rss+xml", feed(3));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Podcast25134 activity = start().get();

        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.Podcast25134_track_titles)),
                rows(activity, R.id.title_text));
        assertEquals(0, server.hits(FEED));
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() {
        server.serve(FEED, "application/rss+xml", feed(3));
        Podcast25134 activity = start().get();

        list(activity).getChildAt(1).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast25134_Episode.class.getName(), opened.getComponent().getClassName());
        Podcast25134_Episode episode = Robolectric.buildActivity(Podcast25134_Episode.class, opened).setup().get();

        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
        assertEquals("About episode 2", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Mar 2, 2021", ((TextView) episode.findViewById(R.id.date_text)).getText().toString());
    }

    @Test
    public void theLongPressMenuOfARowActsOnThatEpisode() {
        server.serve(FEED, "application/rss+xml", feed(3));
        Podcast25134 activity = start().get();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);

        list(activity).getChildAt(2).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(2, menu.getItem(i).getItemId());
            if (menu.getItem(i).getTitle().equals(activity.getString(R.string.audio_context_menu_share)))
                share = menu.getItem(i);
        }
        activity.onContextItemSelected(share);

        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Episode 3") && text.contains("http://127.0.0.1:18080/ep3.mp3"));
    }

    @Test
    public void theFeedsItemsBecomeDownloadableEpisodesAndTheChannelIsKept() {
        server.serve(FEED, "application/rss+xml", "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Cast</title><link>http://127.0.0.1:18080/site</link><description>Channel text</description>"
                + "<itunes:author>Ann</itunes:author><image><url>http://127.0.0.1:18080/logo.png</url><title>Cast</title></image>"
                + "<item><title>Long</title><itunes:summary>Summary only</itunes:summary><pubDate>Tue, 02 Mar 2021 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://127.0.0.1:18080/long.mp3\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration></item>"
                + "<item><title>No audio</title><description>Text post</description></item>"
                + "<item><title>Short</title><enclosure url=\"http://127.0.0.1:18080/short.mp3\"/><itunes:duration>95</itunes:duration></item>"
                + "</channel></rss>");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast25134/list", "Podcast");
        expander.description = "old";

        Playlist playlist = expander.expand(new String[]{FeedServer.BASE + FEED, "clip.mp3"}, new String[]{"Podcast", "Clip"},
                new String[]{"", "A clip"}, new String[]{"PODCAST_FEED", "ASSET"}).getPlaylist();

        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("http://127.0.0.1:18080/long.mp3", first.uri);
        assertEquals("Summary only", first.description);
        assertEquals("Tue, 02 Mar 2021 10:00:00 GMT", first.dateText);
        assertEquals(3723, first.duration);
        assertTrue(first.isRemote() && first.isDownloadable() && !first.type.isStream());
        assertEquals(95, playlist.getItem(1).duration);
        assertTrue(playlist.getItem(2).isAsset());
        assertEquals("Channel text", playlist.description);
        assertEquals("http://127.0.0.1:18080/site", playlist.link);
        assertEquals("Ann", playlist.author);
        assertEquals("http://127.0.0.1:18080/logo.png", playlist.imageUrl);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Podcast25134/list";
        builder.items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.type = AudioItem.Type.REMOTE_FILE;
            item.file = "http://127.0.0.1:18080/" + i + ".mp3";
            builder.items.add(item.build());
        }
        Playlist playlist = builder.build();

        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void feedAndRecordDatesAreRead() {
        assertEquals(1614679200000L, DateUtils2.parse("Tue, 02 Mar 2021 10:00:00 GMT").getTime());
        assertEquals(1614675600000L, DateUtils2.parse("2 Mar 2021 10:00:00 +0100").getTime());
        Date now = DateUtils2.parse(DateUtils2.getCurrentDate());
        assertTrue(Math.abs(System.currentTimeMillis() - now.getTime()) < 2000);
        assertNull(DateUtils2.parse("Tue, 02 Mar 2021 10:00:00 GMT and more"));
        assertNull(DateUtils2.parse("soon"));
    }
}
