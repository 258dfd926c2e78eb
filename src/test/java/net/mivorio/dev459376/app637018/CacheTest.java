package net.mivorio.dev459376.app637018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The download cache, tried from the podcast list and the episode screen against episodes served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String EPISODE = FeedServer.BASE + "/ep1.mp3";
    private static final String MISSING = FeedServer.BASE + "/missing.mp3";
    private static final String PAGE = FeedServer.BASE + "/page.mp3";
    private static final String PACKAGE = "net.mivorio.dev459376.app637018.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<>();
    private final List<ServiceController<?>> workers = new ArrayList<>();
    private FeedServer server;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> audio;
    private ServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = new FeedServer().serve("/podcast.xml", "application/rss+xml", feed(EPISODE, MISSING, PAGE))
                .serve("/ep1.mp3", 200, "audio/mpeg", audio(40), 0)
                .serve("/page.mp3", 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8), 0);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGED);
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        filter.addAction(PACKAGE + "AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(AudioCacheService.IntentExtras_STATUS);
                seen.add(status != null ? status : intent.getAction());
            }
        }, filter);
        startServices();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> worker : workers) {
            worker.destroy();
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void downloadOnTheListRowWritesTheServedBytesIntoTheCacheFolder() throws Exception {
        Podcast25134 list = openList();
        chooseFromRowMenu(list, 0, R.string.audio_context_menu_download);
        await(() -> cacheService().isCached(EPISODE));

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen);
        assertEquals("Downloaded", statusText(list, 0));
        File file = new File(cacheService().getPath(EPISODE));
        assertEquals(cacheService().getCacheFolder(), file.getParent());
        assertArrayEquals(audio(40), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void episodeScreenFollowsADownloadFromItsMenu() throws Exception {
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
        await(() -> cacheService().isCached(EPISODE));
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("0 1\\d\\d/200 Downloading .+ of .+")));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Downloaded", status.getText().toString());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        Podcast25134 list = openList();
        chooseFromRowMenu(list, 0, R.string.audio_context_menu_download_and_play);
        await(() -> audio.get().isPlaying());

        assertTrue(cacheService().isCached(EPISODE));
        assertTrue(audio.get().isPlayingFromCache());
    }

    @Test
    public void cancelEndsASlowDownloadAndLeavesNoCachedFile() throws Exception {
        server.serve("/ep1.mp3", 200, "audio/mpeg", audio(400), 10);
        Podcast25134 list = openList();
        chooseFromRowMenu(list, 0, R.string.audio_context_menu_download);
        File file = new File(cacheService().getPath(EPISODE));
        await(() -> file.length() > 0 && cacheService().getStatus(EPISODE) == CacheItem.CacheStatus.DOWNLOADING);

        chooseFromRowMenu(list, 0, R.string.audio_context_menu_cancel_download);
        await(() -> !file.exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, cacheService().getStatus(EPISODE));
        assertFalse(cacheService().isCached(EPISODE));
        assertEquals("Download cancelled", statusText(list, 0));
    }

    @Test
    public void deleteRemovesTheFileAndTheListSaysSo() throws Exception {
        Podcast25134 list = openList();
        chooseFromRowMenu(list, 0, R.string.audio_context_menu_download);
        await(() -> cacheService().isCached(EPISODE));
        File file = new File(cacheService().getPath(EPISODE));

        chooseFromRowMenu(list, 0, R.string.audio_context_menu_delete);
        await(() -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
        assertFalse(cacheService().isCached(EPISODE));
    }

    @Test
    public void notFoundAndHtmlAnswersEndInTheErrorStatusWithTheirMessage() throws Exception {
        Podcast25134 list = openList();
        chooseFromRowMenu(list, 1, R.string.audio_context_menu_download);
        await(() -> cacheService().getStatus(MISSING) == CacheItem.CacheStatus.ERROR
                && String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 404"));

        chooseFromRowMenu(list, 2, R.string.audio_context_menu_download);
        await(() -> cacheService().getStatus(PAGE) == CacheItem.CacheStatus.ERROR
                && "Unacceptable content-type.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Error", statusText(list, 2));
        assertFalse(new File(cacheService().getPath(PAGE)).exists());
        assertFalse(cacheService().isCached(PAGE));
    }

    @Test
    public void cacheMapSurvivesARestartOfTheServices() throws Exception {
        ActivityController<Podcast25134> first = Robolectric.buildActivity(Podcast25134.class).setup();
        awaitList(first.get());
        chooseFromRowMenu(first.get(), 0, R.string.audio_context_menu_download);
        await(() -> cacheService().isCached(EPISODE));
        first.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
        await(() -> seen.contains(PACKAGE + "AudioCacheSaver.broadcast.SAVED"));

        startServices();
        Podcast25134 list = openList();
        assertTrue(cacheService().isCached(EPISODE));
        assertEquals("Downloaded", statusText(list, 0));
    }

    private static String feed(String... enclosures) {
        StringBuilder items = new StringBuilder();
        for (String url : enclosures) {
            items.append("<item><title>").append(url).append("</title><enclosure url=\"").append(url)
                    .append("\" type=\"audio/mpeg\"/></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>" + items + "</channel></rss>";
    }

    private static byte[] audio(int kilobytes) {
        byte[] bytes = new byte[kilobytes * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    /** Creates the two bound services and lets the app's bindService calls reach them. */
    private void startServices() {
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(AudioCacheService.class, AudioCacheService.ACTION_START, cache.get());
        audio = Robolectric.buildService(AudioService.class).create();
        bind(AudioService.class, PACKAGE + "audio.action.START", audio.get());
    }

    private void bind(Class<? extends Service> type, String action, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(null));
    }

    private AudioCacheService cacheService() {
        return cache.get();
    }

    /** Plays the system's part: delivers each intent the app started to its service. */
    @SuppressWarnings("unchecked")
    private void runServices() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if ((PACKAGE + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                // The cancel stops the downloader, which the system then destroys.
                downloader.withIntent(intent).startCommand(0, 2);
                downloader.destroy();
            } else {
                ServiceController<?> worker = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                        .create().startCommand(0, 1);
                workers.add(worker);
                if (name.equals(FileDownloader.class.getName())) {
                    downloader = (ServiceController<FileDownloader>) worker;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runServices();
        }
    }

    private Podcast25134 openList() throws Exception {
        Podcast25134 list = Robolectric.buildActivity(Podcast25134.class).setup().get();
        awaitList(list);
        return list;
    }

    /** Waits for the feed's episodes and for the cache map that the list selects. */
    private void awaitList(Podcast25134 list) throws Exception {
        await(() -> seen.contains(AudioCacheService.BROADCAST_LOADED) && row(list, 2) != null);
        seen.clear();
    }

    private Podcast25134_Episode openEpisode(Podcast25134 list) throws Exception {
        row(list, 0).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast25134_Episode episode = Robolectric.buildActivity(Podcast25134_Episode.class, intent).setup().get();
        await(() -> seen.contains(AudioCacheService.BROADCAST_LOADED));
        seen.clear();
        return episode;
    }

    private static View row(Podcast25134 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private static String statusText(Podcast25134 list, int position) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) row(list, position).findViewById(R.id.status_text)).getText().toString();
    }

    /** Long-press menu of a row: builds it as the row's long press does and picks the entry with the given title. */
    private void chooseFromRowMenu(Podcast25134 list, int position, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(list.getString(title) + " is not in the menu", chosen);
        list.onContextItemSelected(chosen);
        runServices();
    }
}
