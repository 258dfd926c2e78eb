/*
 * Tests audio playback end to end under Robolectric. Each test starts a FeedServer that serves a
 * two-episode feed plus an 8192-byte body for the first episode, and starts the app's services
 * through AppDriver. It then drives the list, the episode screen, the preferences or the
 * soundboard, and checks the AudioService state, the broadcasts the application recorded and the
 * text on screen. ShadowMediaPlayer takes the player's place: known gives each episode URL a 60
 * second length, and the create listener makes any call in a state MediaPlayer forbids fail the
 * test. openList and openEpisode wait until their screens have loaded rows and cache maps, counted
 * through AudioCacheService.BROADCAST_LOADED broadcasts, before a test acts on them.
 */
package net.mivorio.dev459376.app637018;

import static net.mivorio.dev459376.app637018.AppDriver.PACKAGE;
import static net.mivorio.dev459376.app637018.AppDriver.idle;
import static net.mivorio.dev459376.app637018.AppDriver.item;
import static net.mivorio.dev459376.app637018.AppDriver.playlist;
import static net.mivorio.dev459376.app637018.AppDriver.row;
import static net.mivorio.dev459376.app637018.AppDriver.statusText;
import static net.mivorio.dev459376.app637018.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Playback from the podcast list, the episode screen and the soundboard, on episodes served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * These match the enclosure URLs that servePodcast writes for episodes 1 and 2. Only episode 1
     * is served with a body; a request for episode 2 gets the server's 404.
     */
    private static final String ONE = FeedServer.BASE + "/ep1.mp3";
    private static final String TWO = FeedServer.BASE + "/ep2.mp3";

    private final AppDriver driver = new AppDriver();
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An illegal call that reached a MediaPlayer would throw.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // ShadowMediaPlayer rejects setDataSource on any source that has neither media info nor an
        // exception registered, so both episode URLs get a 60000 ms duration up front.
        known(ONE);
        known(TWO);
        server = new FeedServer().servePodcast("One", "Two").serve("/ep1.mp3", 200, "audio/mpeg", new byte[8192], 0);
        driver.startServices();
    }

    @After
    public void tearDown() {
        driver.destroyWorkers();
        server.close();
    }

    @Test
    public void theRowMenuPlaysPausesAndStopsAnEpisodeAndNextMovesOn() throws Exception {
        Podcast25134 list = openList();

        driver.chooseFromRowMenu(list, 0, R.string.audio_context_menu_stream);
        // last returns the latest broadcast of that action, so this checks the state after the
        // stream choice rather than an earlier one.
        assertEquals("Playing", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
        assertEquals("Streaming", statusText(list, 0));
        driver.chooseFromRowMenu(list, 0, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, driver.audio.get().getState());
        assertEquals("Paused", statusText(list, 0));
        driver.chooseFromRowMenu(list, 0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.audio.get().getState());
        assertEquals("Stopped", statusText(list, 0));

        // With repeat off and track 0 current, next moves to index 1, which the latest
        // track-changed broadcast reports.
        list.findViewById(R.id.next).performClick();
        driver.runServices();
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void aSourceThatFailsEndsInAnErrorTheListShows() throws Exception {
        // addException makes setDataSource on the second episode throw this IOException, so
        // streaming row 1, titled Two, fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("unreadable"));
        Podcast25134 list = openList();

        driver.chooseFromRowMenu(list, 1, R.string.audio_context_menu_stream);

        assertEquals("Unable to play Two", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("Unable to play Two", text(list, R.id.track_title));
        assertTrue(driver.audio.get().isStopped());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsAFinishedTrack() throws Exception {
        Podcast25134 list = openList();
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        driver.chooseFromRowMenu(list, 1, R.string.audio_context_menu_stream);

        finishTrack();
        assertTrue(driver.audio.get().isPlaying());
        // With single repeat, the finished track 1 starts again from the beginning, so the
        // position is back under 5 s rather than at its end.
        assertEquals(1, driver.audio.get().trackIndex);
        assertTrue(driver.audio.get().getPosition() < 5000);

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        finishTrack();
        assertTrue(driver.audio.get().isPlaying());
        // With all-tracks repeat, finishing track 1, the last of two, wraps round to track 0.
        assertEquals(0, driver.audio.get().trackIndex);

        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        finishTrack();
        // With repeat off, track 0 finishes into track 1. Track 1 is the last, so finishing it
        // leaves playback stopped with the index still 1.
        assertEquals(1, driver.audio.get().trackIndex);
        finishTrack();
        assertTrue(driver.audio.get().isStopped());
        assertEquals(1, driver.audio.get().trackIndex);

        // The repeat button steps from off to one track, to all tracks, and back to off
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            // The menu left the mode at OFF, so the first press gives ONE_TRACK.
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, driver.audio.get().getPlaylist().repeatMode);
        }
    }

    @Test
    public void theEpisodeScreenPlaysSeeksAndRewinds() throws Exception {
        Podcast25134_Episode episode = openEpisode(openList());

        episode.findViewById(R.id.play).performClick();
        driver.runServices();
        assertTrue(driver.audio.get().isPlaying());
        assertEquals(ONE, driver.audio.get().getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would, to seek to 30000
        // ms, which shows as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, driver.audio.get().getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        idle();
        assertEquals(0, driver.audio.get().getPosition());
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
        // callChangeListener followed by setValue repeats the two steps a ListPreference takes
        // when the user picks an entry. The preference's change listener runs and the summary
        // switches from Stream at once to Download first.
        if (mode.callChangeListener(PlayMode.DOWNLOAD.name())) {
            mode.setValue(PlayMode.DOWNLOAD.name());
        }
        assertEquals("Download first", mode.getSummary().toString());

        Podcast25134_Episode episode = openEpisode(openList());
        episode.findViewById(R.id.play).performClick();
        // In download mode the play press queues the episode in the cache instead of starting
        // playback.
        assertTrue(driver.audio.get().isStopped());
        assertEquals(CacheItem.CacheStatus.QUEUED, driver.cache.get().getStatus(ONE));
        // The cached file's path is a new data source, so it needs its own media info before the
        // player can open it.
        known(driver.cache.get().getPath(ONE));

        driver.await(() -> driver.audio.get().isPlaying());
        // One hit shows the episode was fetched once, by the download, and that playback then came
        // from the file rather than the network.
        assertEquals(1, server.hits("/ep1.mp3"));
        assertTrue(driver.audio.get().isPlayingFromCache());
    }

    @Test
    public void theSoundboardPlaysOnItsPlayIntentAndStopsOnStop() {
        ServiceController<SoundboardService> board = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = board.get();
        service.setPlaylist(playlist("Soundboard/sounds", item(AudioItem.Type.REMOTE_FILE, ONE, null)));

        board.withIntent(new Intent(PACKAGE + "soundboard.action.PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0)).startCommand(0, 1);
        // Advancing the main looper by 2 s also moves the shadow player's clock, so the position
        // is at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 2000);

        board.withIntent(new Intent(PACKAGE + "soundboard.action.STOP")).startCommand(0, 2);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void onlyCallsTheMediaPlayerStateAllowsReachIt() throws Exception {
        // The wrapper is built directly, outside the services, with completion and prepared
        // listeners that do nothing and an error listener that returns true.
        MediaPlayerWrapper player = new MediaPlayerWrapper(mp -> { }, mp -> { }, (mp, what, extra) -> true);
        assertTrue(player.canPerform(MediaPlayerWrapper.Operation.SET_DATA_SOURCE));
        assertFalse(player.canPerform(MediaPlayerWrapper.Operation.START));
        // start and seekTo come before any data source. The ASSERT behaviour set in setUp would
        // fail the test if either call reached the MediaPlayer, so getting past them shows the
        // wrapper drops calls its state forbids.
        player.start();
        player.seekTo(100);

        player.setDataSource(ONE);
        assertFalse(player.canPerform(MediaPlayerWrapper.Operation.SET_DATA_SOURCE));
        assertTrue(player.canPerform(MediaPlayerWrapper.Operation.PREPARE_ASYNC));
        player.prepareAsync();
        assertFalse(player.canPerform(MediaPlayerWrapper.Operation.START));
        // While preparing, duration and position read -1 instead of values from the player.
        assertEquals(-1, player.getDuration());
        assertEquals(-1, player.getCurrentPosition());

        idle();
        assertTrue(player.canPerform(MediaPlayerWrapper.Operation.START));
        // 60000 is the length that known gave this URL.
        assertEquals(60000, player.getDuration());
        player.pause();
        player.start();
        player.stop();
        assertFalse(player.canPerform(MediaPlayerWrapper.Operation.START));
        assertFalse(player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO));
        assertTrue(player.canPerform(MediaPlayerWrapper.Operation.PREPARE_ASYNC));
        // After stop, pause and seekTo are not allowed, so these two calls must again be dropped
        // without reaching the player.
        player.pause();
        player.seekTo(100);
    }

    private static void known(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private void finishTrack() throws Exception {
        // 61 seconds is one second past the 60000 ms length that known registers. The services
        // then run so they act on the completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        driver.runServices();
    }

    /**
     * Scans every recorded broadcast and keeps the last one with the matching action. If none was
     * sent, the test fails with the action named in the message.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(driver.app).getBroadcastIntents()) {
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
        // The broadcast count keeps growing through a test. So 1 here means the list's own load,
        // and openEpisode waits for 2.
        driver.await(() -> row(list, 1) != null && cacheLoads() == 1);
        return list;
    }

    /** Opens the first episode's screen once the cache map it loads is in. */
    private Podcast25134_Episode openEpisode(Podcast25134 list) throws Exception {
        row(list, 0).performClick();
        Podcast25134_Episode episode = Robolectric.buildActivity(Podcast25134_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        driver.await(() -> cacheLoads() == 2);
        return episode;
    }

    /**
     * Counts every BROADCAST_LOADED the application has sent since the test began.
     */
    private long cacheLoads() {
        return shadowOf(driver.app).getBroadcastIntents().stream()
                .filter(intent -> AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())).count();
    }
}
