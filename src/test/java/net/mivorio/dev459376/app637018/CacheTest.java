/*
 * Drives the podcast list and episode screens under Robolectric against a FeedServer that offers
 * three episodes, with the cache and audio services bound through AppDriver. setUp records each
 * cache broadcast in seen, using the status extra when present and the action otherwise, so tests
 * can compare the exact order of states. Each test picks an action from a row's long-press menu or
 * from the episode menu. It then uses driver.await to run the started services until the cache or
 * player reaches a state, and checks the cache file, the status text or the latest toast. tearDown
 * destroys the worker services started during the test and closes the server.
 */
package net.mivorio.dev459376.app637018;

import static net.mivorio.dev459376.app637018.AppDriver.PACKAGE;
import static net.mivorio.dev459376.app637018.AppDriver.row;
import static net.mivorio.dev459376.app637018.AppDriver.statusText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The download cache, tried from the podcast list and the episode screen against episodes served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * ep1 is answered with audio, ep2 gets no response in setUp and the error test expects HTTP
     * 404 for it, and ep3 answers with an HTML page; they match list rows 0, 1 and 2.
     */
    private static final String EPISODE = FeedServer.BASE + "/ep1.mp3";
    private static final String MISSING = FeedServer.BASE + "/ep2.mp3";
    private static final String PAGE = FeedServer.BASE + "/ep3.mp3";

    private final AppDriver driver = new AppDriver();
    private final Application app = driver.app;
    private final List<String> seen = new ArrayList<>();
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted, the state StorageChecker treats as writable for the
        // download cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source the MediaPlayer shadow sees reports a 60 second duration and zero
        // preparation delay, so playback can start in the download-and-play test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // ep1 gets 40 KB of patterned bytes so the stored file can be compared byte for byte in
        // the first test.
        server = new FeedServer().servePodcast("Episode", "Missing", "Page")
                .serve("/ep1.mp3", 200, "audio/mpeg", audio(40), 0)
                .serve("/ep3.mp3", 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8), 0);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGED);
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        filter.addAction(PACKAGE + "AudioCacheSaver.broadcast.SAVED");
        // A broadcast sent with the default category matches only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(AudioCacheService.IntentExtras_STATUS);
                // Status changes add their status name, such as "QUEUED", while LOADED and SAVED
                // add their action string, which awaitList and the restart test look for.
                seen.add(status != null ? status : intent.getAction());
            }
        }, filter);
        driver.startServices();
    }

    @After
    public void tearDown() {
        driver.destroyWorkers();
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void downloadOnTheListRowWritesTheServedBytesIntoTheCacheFolder() throws Exception {
        Podcast25134 list = openList();
        driver.chooseFromRowMenu(list, 0, R.string.audio_context_menu_download);
        // await keeps delivering started intents to their services until the cache reports the
        // episode, failing after 15 seconds.
        driver.await(() -> driver.cache.get().isCached(EPISODE));

        // seen was cleared by awaitList, so it holds only this download's three states, in order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen);
        assertEquals("Downloaded", statusText(list, 0));
        File file = new File(driver.cache.get().getPath(EPISODE));
        assertEquals(driver.cache.get().getCacheFolder(), file.getParent());
        assertArrayEquals(audio(40), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void episodeScreenFollowsADownloadFromItsMenu() throws Exception {
        // 200 KB makes the total, counted in KB, read 200, the max the progress check below
        // matches.
        server.serve("/ep1.mp3", 200, "audio/mpeg", audio(200), 2);
        Podcast25134_Episode episode = openEpisode(openList());
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        List<String> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(PACKAGE + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the screen's own receiver, so it sees each progress broadcast as the screen shows it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(bar.getVisibility() + " " + bar.getProgress() + "/" + bar.getMax() + " " + status.getText());
            }
        }, progress);

        shadowOf(episode).clickMenuItem(R.id.download);
        driver.await(() -> driver.cache.get().isCached(EPISODE));
        // Each entry is visibility, progress/max and status text; 0 is View.VISIBLE, so at least
        // one broadcast must have found the bar shown at 100 to 199 of 200 with the Downloading
        // text.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("0 1\\d\\d/200 Downloading .+ of .+")));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Downloaded", status.getText().toString());
        // Once the episode is cached, the episode menu shows delete.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        Podcast25134 list = openList();
        driver.chooseFromRowMenu(list, 0, R.string.audio_context_menu_download_and_play);
        driver.await(() -> driver.audio.get().isPlaying());

        assertTrue(driver.cache.get().isCached(EPISODE));
        // The player has to be reading the cached copy, not just playing.
        assertTrue(driver.audio.get().isPlayingFromCache());
    }

    @Test
    public void cancelEndsASlowDownloadAndLeavesNoCachedFile() throws Exception {
        // 400 KB makes a download long enough to be caught midway by the wait below.
        server.serve("/ep1.mp3", 200, "audio/mpeg", audio(400), 10);
        Podcast25134 list = openList();
        driver.chooseFromRowMenu(list, 0, R.string.audio_context_menu_download);
        File file = new File(driver.cache.get().getPath(EPISODE));
        // Cancels only after bytes reached the cache file and the status is DOWNLOADING, so the
        // cancel meets a partial file.
        driver.await(() -> file.length() > 0 && driver.cache.get().getStatus(EPISODE) == CacheItem.CacheStatus.DOWNLOADING);

        // AppDriver sends this cancel intent to the running downloader and then destroys that
        // service.
        driver.chooseFromRowMenu(list, 0, R.string.audio_context_menu_cancel_download);
        // The partial file must disappear, and the status must stay CANCELLED rather than fall
        // back to not cached.
        driver.await(() -> !file.exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, driver.cache.get().getStatus(EPISODE));
        assertFalse(driver.cache.get().isCached(EPISODE));
        assertEquals("Download cancelled", statusText(list, 0));
    }

    @Test
    public void deleteRemovesTheFileAndTheListSaysSo() throws Exception {
        Podcast25134 list = openList();
        driver.chooseFromRowMenu(list, 0, R.string.audio_context_menu_download);
        driver.await(() -> driver.cache.get().isCached(EPISODE));
        File file = new File(driver.cache.get().getPath(EPISODE));

        driver.chooseFromRowMenu(list, 0, R.string.audio_context_menu_delete);
        // The toast is the sign that the delete finished, so the file checks wait for it.
        driver.await(() -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
        assertFalse(driver.cache.get().isCached(EPISODE));
    }

    @Test
    public void notFoundAndHtmlAnswersEndInTheErrorStatusWithTheirMessage() throws Exception {
        Podcast25134 list = openList();
        driver.chooseFromRowMenu(list, 1, R.string.audio_context_menu_download);
        // Both conditions are needed: the status reaches ERROR, and the toast carries the HTTP
        // code, here "HTTP 404" for the unserved ep2.
        driver.await(() -> driver.cache.get().getStatus(MISSING) == CacheItem.CacheStatus.ERROR
                && String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 404"));

        driver.chooseFromRowMenu(list, 2, R.string.audio_context_menu_download);
        // An HTML content type is refused with its own message, and no file may be left in the
        // cache folder.
        driver.await(() -> driver.cache.get().getStatus(PAGE) == CacheItem.CacheStatus.ERROR
                && "Unacceptable content-type.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Error", statusText(list, 2));
        assertFalse(new File(driver.cache.get().getPath(PAGE)).exists());
        assertFalse(driver.cache.get().isCached(PAGE));
    }

    @Test
    public void cacheMapSurvivesARestartOfTheServices() throws Exception {
        // Built by hand so the activity can be torn down before the services are destroyed.
        ActivityController<Podcast25134> first = Robolectric.buildActivity(Podcast25134.class).setup();
        awaitList(first.get());
        driver.chooseFromRowMenu(first.get(), 0, R.string.audio_context_menu_download);
        driver.await(() -> driver.cache.get().isCached(EPISODE));
        first.pause().stop().destroy();
        driver.audio.destroy();
        driver.cache.destroy();
        // SAVED has to arrive before the restart, so the new cache service finds the map that was
        // stored.
        driver.await(() -> seen.contains(PACKAGE + "AudioCacheSaver.broadcast.SAVED"));

        // These are new service instances, so the Downloaded state below can come only from the
        // saved map.
        driver.startServices();
        Podcast25134 list = openList();
        assertTrue(driver.cache.get().isCached(EPISODE));
        assertEquals("Downloaded", statusText(list, 0));
    }

    private static byte[] audio(int kilobytes) {
        byte[] bytes = new byte[kilobytes * 1024];
        for (int i = 0; i < bytes.length; i++) {
            // A repeating byte pattern: index 1 gives 31, and index 9 gives 279, which wraps to
            // 23. A misplaced chunk therefore changes the compared bytes.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    private Podcast25134 openList() throws Exception {
        Podcast25134 list = Robolectric.buildActivity(Podcast25134.class).setup().get();
        awaitList(list);
        return list;
    }

    /** Waits for the feed's episodes and for the cache map that the list selects. */
    private void awaitList(Podcast25134 list) throws Exception {
        // Row 2 existing means all three feed rows are laid out.
        driver.await(() -> seen.contains(AudioCacheService.BROADCAST_LOADED) && row(list, 2) != null);
        // Drops the load broadcasts, so each test's checks see only the broadcasts that follow.
        seen.clear();
    }

    private Podcast25134_Episode openEpisode(Podcast25134 list) throws Exception {
        // Robolectric records the started activity instead of launching it, so the episode screen
        // is built from that intent.
        row(list, 0).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast25134_Episode episode = Robolectric.buildActivity(Podcast25134_Episode.class, intent).setup().get();
        // The episode screen also waits for its cache map to load before its menu is used.
        driver.await(() -> seen.contains(AudioCacheService.BROADCAST_LOADED));
        seen.clear();
        return episode;
    }
}
