package net.mivorio.dev459376.app637018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Playback from the podcast list, the episode screen and the soundboard, on episodes served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PACKAGE = "net.mivorio.dev459376.app637018.";
    private static final String ONE = FeedServer.BASE + "/one.mp3";
    private static final String TWO = FeedServer.BASE + "/two.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> audio;
    private final List<ServiceController<?>> workers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An illegal call that reached a MediaPlayer would throw.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        known(ONE);
        known(TWO);
        server = new FeedServer().serve("/podcast.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>Cast</title>"
                + "<item><title>One</title><enclosure url=\"" + ONE + "\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Two</title><enclosure url=\"" + TWO + "\" type=\"audio/mpeg\"/></item></channel></rss>")
                .serve("/one.mp3", 200, "audio/mpeg", new byte[8192], 0);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(AudioCacheService.class, AudioCacheService.ACTION_START, cache.get());
        audio = Robolectric.buildService(AudioService.class).create();
        bind(AudioService.class, PACKAGE + "audio.action.START", audio.get());
    }

    @After
    public void tearDown() {
        for (ServiceController<?> worker : workers) {
            worker.destroy();
        }
        server.close();
    }

    @Test
    public void theRowMenuPlaysPausesAndStopsAnEpisodeAndNextMovesOn() throws Exception {
        Podcast25134 list = openList();

        choose(list, 0, R.string.audio_context_menu_stream);
        assertEquals("Playing", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
        assertEquals("Streaming", status(list, 0));
        choose(list, 0, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getState());
        assertEquals("Paused", status(list, 0));
        choose(list, 0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.get().getState());
        assertEquals("Stopped", status(list, 0));

        list.findViewById(R.id.next).performClick();
        runServices();
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void aSourceThatFailsEndsInAnErrorTheListShows() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("unreadable"));
        Podcast25134 list = openList();

        choose(list, 1, R.string.audio_context_menu_stream);

        assertEquals("Unable to play Two", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("Unable to play Two", ((TextView) list.findViewById(R.id.track_title)).getText().toString());
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsAFinishedTrack() throws Exception {
        Podcast25134 list = openList();
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        choose(list, 1, R.string.audio_context_menu_stream);

        finishTrack();
        assertTrue(audio.get().isPlaying());
        assertEquals(1, audio.get().trackIndex);
        assertTrue(audio.get().getPosition() < 5000);

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        finishTrack();
        assertTrue(audio.get().isPlaying());
        assertEquals(0, audio.get().trackIndex);

        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        finishTrack();
        assertEquals(1, audio.get().trackIndex);
        finishTrack();
        assertTrue(audio.get().isStopped());
        assertEquals(1, audio.get().trackIndex);
    }

    @Test
    public void theEpisodeScreenPlaysSeeksAndRewinds() throws Exception {
        Podcast25134_Episode episode = openEpisode(openList());

        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.get().isPlaying());
        assertEquals(ONE, audio.get().getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audio.get().getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.get().getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void withTheDownloadModeChosenThePlayButtonDownloadsFirst() throws Exception {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertArrayEquals(new CharSequence[] {PlayMode.STREAM.name(), PlayMode.DOWNLOAD.name()}, mode.getEntryValues());
        assertEquals("Stream at once", mode.getSummary().toString());
        if (mode.callChangeListener(PlayMode.DOWNLOAD.name())) {
            mode.setValue(PlayMode.DOWNLOAD.name());
        }
        assertEquals("Download first", mode.getSummary().toString());

        Podcast25134_Episode episode = openEpisode(openList());
        episode.findViewById(R.id.play).performClick();
        assertTrue(audio.get().isStopped());
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.get().getStatus(ONE));
        known(cache.get().getPath(ONE));

        await(() -> audio.get().isPlaying());
        assertEquals(1, server.hits("/one.mp3"));
        assertTrue(audio.get().isPlayingFromCache());
    }

    @Test
    public void theSoundboardPlaysOnItsPlayIntentAndStopsOnStop() {
        ServiceController<SoundboardService> board = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = board.get();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Soundboard/sounds";
        builder.items = new ArrayList<>();
        AudioItem.Builder sound = new AudioItem.Builder();
        sound.type = AudioItem.Type.REMOTE_FILE;
        sound.file = ONE;
        builder.items.add(sound.build());
        service.setPlaylist(builder.build());

        board.withIntent(new Intent(PACKAGE + "soundboard.action.PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 2000);

        board.withIntent(new Intent(PACKAGE + "soundboard.action.STOP")).startCommand(0, 2);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void onlyCallsTheMediaPlayerStateAllowsReachIt() throws Exception {
        MediaPlayerWrapper player = new MediaPlayerWrapper(mp -> { }, mp -> { }, (mp, what, extra) -> true);
        assertTrue(player.canPerform(MediaPlayerWrapper.Operation.SET_DATA_SOURCE));
        assertFalse(player.canPerform(MediaPlayerWrapper.Operation.START));
        player.start();
        player.seekTo(100);

        player.setDataSource(ONE);
        assertFalse(player.canPerform(MediaPlayerWrapper.Operation.SET_DATA_SOURCE));
        assertTrue(player.canPerform(MediaPlayerWrapper.Operation.PREPARE_ASYNC));
        player.prepareAsync();
        assertFalse(player.canPerform(MediaPlayerWrapper.Operation.START));
        assertEquals(-1, player.getDuration());
        assertEquals(-1, player.getCurrentPosition());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.canPerform(MediaPlayerWrapper.Operation.START));
        assertEquals(60000, player.getDuration());
        player.pause();
        player.start();
        player.stop();
        assertFalse(player.canPerform(MediaPlayerWrapper.Operation.START));
        assertFalse(player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO));
        assertTrue(player.canPerform(MediaPlayerWrapper.Operation.PREPARE_ASYNC));
        player.pause();
        player.seekTo(100);
    }

    private static void known(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private void bind(Class<? extends Service> type, String action, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(null));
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
            } else {
                workers.add(Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1));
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

    private void finishTrack() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        runServices();
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull(action + " was not sent", found);
        return found;
    }

    /** Opens the list once its episodes and the cache map it selects are in. */
    private Podcast25134 openList() throws Exception {
        Podcast25134 list = Robolectric.buildActivity(Podcast25134.class).setup().get();
        await(() -> row(list, 1) != null && cacheLoads() == 1);
        return list;
    }

    /** Opens the first episode's screen once the cache map it loads is in. */
    private Podcast25134_Episode openEpisode(Podcast25134 list) throws Exception {
        row(list, 0).performClick();
        Podcast25134_Episode episode = Robolectric.buildActivity(Podcast25134_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        await(() -> cacheLoads() == 2);
        return episode;
    }

    private long cacheLoads() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())).count();
    }

    private static View row(Podcast25134 list, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String status(Podcast25134 list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) row(list, position).findViewById(R.id.status_text)).getText().toString();
    }

    /** Long-press menu of a row: builds it as the row's long press does and picks the entry with the given title. */
    private void choose(Podcast25134 list, int position, int title) throws Exception {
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
