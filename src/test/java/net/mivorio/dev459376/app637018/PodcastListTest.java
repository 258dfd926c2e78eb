/*
 * Tests the podcast list screen against a FeedServer on loopback. The screen tests cover fetching
 * and showing the feed's episodes, refreshing, reusing the saved playlist file within 24 hours,
 * the 404 and offline cases, the row tap and the long-press menu. Further tests, without screens,
 * cover the feed expander, the playlist's next and previous rules and date parsing. setUp passes
 * true to AppDriver.bindRealServices and starts a server with no answers, so each test registers
 * the feed it needs first; tearDown closes the server and passes false back.
 */
package net.mivorio.dev459376.app637018;

import static net.mivorio.dev459376.app637018.AppDriver.bindRealServices;
import static net.mivorio.dev459376.app637018.AppDriver.idle;
import static net.mivorio.dev459376.app637018.AppDriver.item;
import static net.mivorio.dev459376.app637018.AppDriver.playlist;
import static net.mivorio.dev459376.app637018.AppDriver.recycler;
import static net.mivorio.dev459376.app637018.AppDriver.refreshItem;
import static net.mivorio.dev459376.app637018.AppDriver.row;
import static net.mivorio.dev459376.app637018.AppDriver.rowMenu;
import static net.mivorio.dev459376.app637018.AppDriver.runPlaylistManager;
import static net.mivorio.dev459376.app637018.AppDriver.startPodcastList;
import static net.mivorio.dev459376.app637018.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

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

    private static final String FEED = FeedServer.PODCAST_PATH;
    /**
     * This is the file in app storage where the list saves its playlist. Two tests check or
     * rewrite it.
     */
    private static final String PLAYLIST_FILE = "Podcast25134_playlist.json";

    private FeedServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        bindRealServices(true);
        server = new FeedServer();
    }

    @After
    public void tearDown() {
        server.close();
        bindRealServices(false);
    }

    /**
     * Collects the text of the view with the given id in each child the RecyclerView holds. Only
     * laid-out children are read, so a list longer than the screen would give just the visible
     * rows.
     */
    private static List<String> rows(Podcast25134 activity, int id) {
        RecyclerView list = recycler(activity);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    @Test
    public void listsTheFeedsEpisodesWithTitlesAndDates() {
        server.servePodcast("Episode 1", "Episode 2", "Episode 3");

        Podcast25134 activity = startPodcastList().get();

        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3"), rows(activity, R.id.title_text));
        // servePodcast dates episode i as day i of March 2021, so the three rows show Mar 1 to Mar
        // 3, 2021.
        assertEquals(Arrays.asList("Mar 1, 2021", "Mar 2, 2021", "Mar 3, 2021"), rows(activity, R.id.date_text));
    }

    @Test
    public void refreshShowsAnEpisodeAddedToTheFeed() {
        server.servePodcast("Episode 1", "Episode 2", "Episode 3");
        Podcast25134 activity = startPodcastList().get();
        // The answer is replaced after the screen has loaded, so only the refresh can see the
        // fourth episode.
        server.servePodcast("Episode 1", "Episode 2", "Episode 3", "Episode 4");

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Runs the playlist manager until it reports nothing left, so the refresh has finished
        // before the rows are read.
        while (runPlaylistManager()) {
        }

        assertEquals(4, rows(activity, R.id.title_text).size());
        // No action view on the refresh item means the progress indicator is gone.
        assertNull(refreshItem(activity).getActionView());
    }

    @Test
    public void startedAgainWithin24HoursTheListComesFromTheSavedFile() {
        server.servePodcast("Episode 1", "Episode 2", "Episode 3");
        ActivityController<Podcast25134> first = startPodcastList();
        assertTrue(context.getFileStreamPath(PLAYLIST_FILE).exists());
        first.pause().stop().destroy();
        // Draining after destroy lets the first screen's manager finish before the second start.
        while (runPlaylistManager()) {
        }
        server.servePodcast("Episode 1", "Episode 2", "Episode 3", "Episode 4");

        Podcast25134 activity = startPodcastList().get();

        // One hit means only the first start fetched the feed. The second start used the saved
        // file, so the fourth episode served since is absent.
        assertEquals(1, server.hits(FEED));
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3"), rows(activity, R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Podcast25134_PlaylistManager.readStatus(activity));
    }

    @Test
    public void aSavedListOlderThan24HoursIsFetchedAgain() throws Exception {
        server.servePodcast("Episode 1", "Episode 2", "Episode 3");
        startPodcastList().pause().stop().destroy();
        while (runPlaylistManager()) {
        }
        JSONObject saved;
        try (Scanner in = new Scanner(new FileInputStream(context.getFileStreamPath(PLAYLIST_FILE)), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole file
            // as one token.
            saved = new JSONObject(in.useDelimiter("\\A").next());
        }
        // 25 * 60 * 60 * 1000L is 90,000,000 ms, an hour past the 24-hour limit, so the saved list
        // counts as stale.
        saved.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(PLAYLIST_FILE))) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        server.servePodcast("Episode 1", "Episode 2", "Episode 3", "Episode 4");

        Podcast25134 activity = startPodcastList().get();

        // Two hits: one for the first start and one for the refetch of the stale list.
        assertEquals(2, server.hits(FEED));
        assertEquals(4, rows(activity, R.id.title_text).size());
    }

    @Test
    public void aFeedAnswering404EndsWithTheProgressHidden() {
        server.serve(FEED, 404, "text/plain", "gone".getBytes(StandardCharsets.UTF_8), 0);
        Podcast25134 activity = Robolectric.buildActivity(Podcast25134.class).setup().get();

        // After the first run the refresh item shows progress. After the second, the progress is
        // gone, the status is ERROR_EXPANDING and there are no rows.
        assertTrue(runPlaylistManager());
        assertNotNull(refreshItem(activity).getActionView());
        assertTrue(runPlaylistManager());

        assertNull(refreshItem(activity).getActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast25134_PlaylistManager.readStatus(activity));
        assertEquals(0, rows(activity, R.id.title_text).size());
    }

    @Test
    public void withoutNetworkTheListIsBuiltFromTheResourceArrays() {
        server.servePodcast("Episode 1", "Episode 2", "Episode 3");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the list comes from R.array.Podcast25134_track_titles and the
        // feed is never requested.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Podcast25134 activity = startPodcastList().get();

        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.Podcast25134_track_titles)),
                rows(activity, R.id.title_text));
        assertEquals(0, server.hits(FEED));
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() {
        server.servePodcast("Episode 1", "Episode 2", "Episode 3");
        Podcast25134 activity = startPodcastList().get();

        row(activity, 1).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast25134_Episode.class.getName(), opened.getComponent().getClassName());
        Podcast25134_Episode episode = Robolectric.buildActivity(Podcast25134_Episode.class, opened).setup().get();

        assertEquals("Episode 2", text(episode, R.id.title_text));
        // Episode index 1 of three reads as 2 of 3. The description and date come from the second
        // served item.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("About episode 2", text(episode, R.id.description_text));
        assertEquals("Mar 2, 2021", text(episode, R.id.date_text));

        // Opened without an episode index, the screen shows none and its services still connect
        Podcast25134_Episode none = Robolectric.buildActivity(Podcast25134_Episode.class).setup().get();
        idle();
        assertEquals("", text(none, R.id.title_text));
    }

    @Test
    public void theLongPressMenuOfARowActsOnThatEpisode() {
        server.servePodcast("Episode 1", "Episode 2", "Episode 3");
        Podcast25134 activity = startPodcastList().get();

        ContextMenuBuilder menu = rowMenu(activity, 2);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // Every item in row 2's menu has item id 2, the row's position.
            assertEquals(2, menu.getItem(i).getItemId());
            if (menu.getItem(i).getTitle().equals(activity.getString(R.string.audio_context_menu_share)))
                share = menu.getItem(i);
        }
        activity.onContextItemSelected(share);

        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must name the third episode and its enclosure URL. If it does not, the
        // failure message shows the text.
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
        // description is set before expanding, to show that the channel's description replaces it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast25134/list", "Podcast");
        expander.description = "old";

        // The four arrays run in parallel. The feed URL expands into its episodes, while the asset
        // entry is kept as one item.
        Playlist playlist = expander.expand(new String[]{FeedServer.BASE + FEED, "clip.mp3"}, new String[]{"Podcast", "Clip"},
                new String[]{"", "A clip"}, new String[]{"PODCAST_FEED", "ASSET"}).getPlaylist();

        // The item without an enclosure is dropped, so the feed's two audio items plus the asset
        // make three.
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("http://127.0.0.1:18080/long.mp3", first.uri);
        // With no description element, itunes:summary supplies the text.
        assertEquals("Summary only", first.description);
        assertEquals("Tue, 02 Mar 2021 10:00:00 GMT", first.dateText);
        // 1:02:03 is 1×3600 + 2×60 + 3 = 3723 seconds, and the next item's bare 95 is read as 95
        // seconds.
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
        AudioItem[] items = new AudioItem[3];
        for (int i = 0; i < 3; i++) {
            items[i] = item(AudioItem.Type.REMOTE_FILE, "http://127.0.0.1:18080/" + i + ".mp3", null);
        }
        Playlist playlist = playlist("Podcast25134/list", items);

        playlist.setCurrentIndex(2);
        // At the last index with repeat off, a manual next fails. With all-tracks repeat it wraps
        // to 0, and previous wraps back to 2.
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Single repeat keeps an automatic advance on the same track.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // At index 0, previous fails even though repeat is ONE_TRACK, and a manual next still
        // moves on to 1.
        assertFalse(playlist.previous());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void feedAndRecordDatesAreRead() {
        // 1614679200000 ms is 2 Mar 2021 10:00 UTC: 1609459200 s at 1 Jan 2021, plus 60 days of
        // 86400 s, plus 10 h, gives 1614679200 s. The +0100 offset puts the second time one hour,
        // 3600000 ms, earlier.
        assertEquals(1614679200000L, DateUtils2.parse("Tue, 02 Mar 2021 10:00:00 GMT").getTime());
        assertEquals(1614675600000L, DateUtils2.parse("2 Mar 2021 10:00:00 +0100").getTime());
        // Formatting the current date and parsing it back must land within 2 s of the clock.
        Date now = DateUtils2.parse(DateUtils2.getCurrentDate());
        assertTrue(Math.abs(System.currentTimeMillis() - now.getTime()) < 2000);
        // Trailing text makes the whole string fail to parse.
        assertNull(DateUtils2.parse("Tue, 02 Mar 2021 10:00:00 GMT and more"));
        assertNull(DateUtils2.parse("soon"));
    }
}
