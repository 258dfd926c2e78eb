/*
 * Plays a playlist's tracks through a MediaPlayerWrapper, fed both by action intents in
 * onStartCommand and by direct calls from bound screens. It reports state, position, track and
 * now-playing text through broadcasts. Every new source goes through prepare: it releases the old
 * player, picks an asset, raw resource, cached copy or URL, and prepares asynchronously.
 * onPrepared then applies any pending seek and starts the track if autoPlay is still set. Starting
 * needs audio focus; without it the state falls to Paused. The bound AudioCacheService supplies
 * cached paths and gets a status for each remote track, and setPlaybackState mirrors each state
 * into the playlist.
 */
package net.mivorio.dev459376.app637018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist that a bound screen hands over, driven by the intents of the
 * actions its getters return, and tells the screens about it through broadcasts. A remote track
 * plays from its downloaded copy when the cache holds one, else it is streamed. The protected and
 * package hooks are where a variant (SoundboardService) plays differently.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    enum AudioFocusState {
        NoFocus,
        Focused
    }

    /**
     * Asks for audio focus for the service's kind of sound (getFocusType); a loss pauses playback.
     */
    final class FocusManager implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Fetched from the enclosing service, so FocusManager is built in onCreate once the
         * service's context is attached.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * Only reports whether focus was granted; updateFocusState records the result in
         * focusState.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, getFocusType())
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            // Clearing the state makes the next startPlayback ask for focus again.
            focusState = AudioFocusState.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a full gain counts as focus; a later gain does not resume playback by itself.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = AudioFocusState.Focused;
            } else {
                // Any loss, including a transient one, pauses without abandoning focus, so the
                // system can hand it back.
                focusState = AudioFocusState.NoFocus;
                pause(false);
            }
        }
    }

    public static final String EXTRA_TRACK_INDEX = "net.mivorio.dev459376.app637018.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = "net.mivorio.dev459376.app637018.extra.SEEK_TO";
    public static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev459376.app637018.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "net.mivorio.dev459376.app637018.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "net.mivorio.dev459376.app637018.extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = "net.mivorio.dev459376.app637018.extra.FILE";
    public static final String EXTRA_SEEK_POSITION = "net.mivorio.dev459376.app637018.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev459376.app637018.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev459376.app637018.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev459376.app637018.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev459376.app637018.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev459376.app637018.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev459376.app637018.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev459376.app637018.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "playback";

    /** Which kind of screen drives the service (2: a podcast); sent with every state change. */
    public int serviceType;
    /** Index of the player's track in the playlist, -1 for none. */
    int trackIndex = -1;
    /**
     * Set only through setPlaybackState, which also broadcasts it and copies it into the playlist.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /** Null while stopped. */
    MediaPlayerWrapper player;
    /**
     * Cached result of the last request, so an already focused service does not ask again.
     */
    AudioFocusState focusState = AudioFocusState.NoFocus;
    FocusManager focusManager;

    private Playlist playlist;
    private AudioItem currentItem;
    private boolean fromCache;
    /**
     * Milliseconds to seek to once the track is prepared; onPrepared applies it only when above 0,
     * so the -1 meaning "none" is ignored.
     */
    private int pendingSeek;
    /** Cleared by a pause while the track is still being prepared, so it does not start when ready. */
    private boolean autoPlay = true;
    /** Set by the screens; a service nobody marked active ends itself when playback stops. */
    private boolean active;
    /**
     * Empty while stopped; hasNowPlaying tests for that.
     */
    private String nowPlayingText = "";
    private AudioCacheService cacheService;
    private final Handler handler = new Handler();

    /**
     * Broadcasts the position once a second while playing, rescheduling itself, and ends on its
     * own when the state leaves Playing or the player is gone.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing && player != null) {
                onProgressUpdate(currentItem.uri, player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * cacheService stays null until the bind completes and after a disconnect; each use checks it
     * first.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the cache service instance out of the binder it hands out.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new FocusManager();
        // BIND_AUTO_CREATE starts the cache service if needed, but the connection comes later, so
        // a track prepared before then is never treated as cached.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Stopping progress updates first keeps the task from reading a released player.
        handler.removeCallbacks(progressTask);
        releasePlayer();
        focusManager.abandonFocus();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Screens use the binder to reach the service and call setPlaylist, setActive and the
        // other methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions are compared through the getters, so a subclass that returns its own action
            // strings gets them routed here.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "net.mivorio.dev459376.app637018.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "net.mivorio.dev459376.app637018.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "net.mivorio.dev459376.app637018.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "net.mivorio.dev459376.app637018.audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return "net.mivorio.dev459376.app637018.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "net.mivorio.dev459376.app637018.audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replacing the playlist does not touch the player or its current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Ignored while no playlist is set.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the player holds a prepared track, so that its position and duration are known. */
    public boolean isReady() {
        return player != null && player.isPrepared();
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote() && !fromCache;
    }

    public boolean isPlayingFromCache() {
        return currentItem != null && fromCache;
    }

    /** The player's track, or the empty item when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasNowPlaying() {
        return nowPlayingText.length() > 0;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** In milliseconds; -1 when the player cannot tell. */
    public int getPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when the player cannot tell. */
    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    /** A seek asked for while the track is still being prepared is made once it is ready. */
    public void seekTo(int millis) {
        // Seeks only when the wrapper allows it; otherwise the position is kept for onPrepared,
        // replacing any earlier pending seek.
        if (player != null && player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(millis);
            onProgressUpdate(currentItem.uri, millis);
        } else {
            pendingSeek = millis;
        }
    }

    /**
     * Plays the intent's TRACK_INDEX (else the playlist's current track) from its SEEK_TO position.
     * The player's own track resumes where it is unless SEEK_TO is given.
     */
    void play(Intent intent) {
        // The player type is taken even when there is no playlist to play from.
        serviceType = intent.getIntExtra(EXTRA_PLAYER_TYPE, serviceType);
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX the playlist's current track plays; without SEEK_TO, seekTo is -1,
        // meaning no seek.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same track with a live player is not reloaded: a track paused at 30 s resumes at 30
        // s unless SEEK_TO is given.
        if (player != null && item.isSameAs(currentItem)) {
            trackIndex = index;
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (player.isPrepared()) {
                setPlaybackState(PlaybackState.Playing);
                updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                startPlayback();
            } else {
                // A pause while preparing cleared autoPlay; setting it again lets onPrepared start
                // the track.
                autoPlay = true;
                setPlaybackState(PlaybackState.Preparing);
            }
        } else {
            startTrack(index, seekTo);
        }
    }

    /** Plays the URL in the intent's data on its own, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.type = AudioItem.Type.REMOTE_FILE;
            builder.file = url;
            // Index -1 leaves no playlist position, so on completion the service stops rather than
            // advancing, and the notification opens the launcher screen.
            prepare(builder.build(), -1, 0);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /** A user's pause also gives up the audio focus; a pause for a focus loss does not need to. */
    void pause(boolean abandonFocus) {
        // A pause during Preparing is also taken, and clearing autoPlay keeps onPrepared from
        // starting the track.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            autoPlay = false;
            if (player != null) {
                player.pause();
            }
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPause();
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            if (abandonFocus) {
                focusManager.abandonFocus();
            }
        }
    }

    void stop() {
        if (playbackState != PlaybackState.Stopped) {
            // The player is released but currentItem is kept, so the title is still available
            // afterwards, as fail relies on.
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStop();
            setNowPlayingText("");
            // Leaves the foreground and removes the playback notification.
            stopForeground(true);
            focusManager.abandonFocus();
            // Only screens that marked the service active keep it alive after a stop.
            if (!active) {
                stopSelf();
            }
        }
    }

    /** Moves to the next track; playing or paused, the player follows. */
    void skip() {
        // When the playlist has no next track, next returns false and nothing changes.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            changeTrack(playlist.getCurrentIndex());
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            changeTrack(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Requires a prepared player; both callers check that before calling it.
     */
    void startPlayback() {
        updateFocusState();
        if (focusState == AudioFocusState.Focused) {
            player.start();
            onPlaybackStart();
        } else {
            // Without focus, the Playing state just broadcast falls to Paused, with no focus to
            // give up.
            pause(false);
        }
    }

    /**
     * Every change is broadcast with the player type and the current item, which is null until a
     * first track is prepared.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, serviceType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    void updateFocusState() {
        // A refused request leaves focusState at NoFocus, so startPlayback pauses.
        if (focusState != AudioFocusState.Focused && focusManager.requestFocus(getMediaType())) {
            focusState = AudioFocusState.Focused;
        }
    }

    /** The stream the player plays on. */
    int getMediaType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * A hook like getMediaType, so a variant can ask for a different kind of focus.
     */
    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /** Shows text in the notification that keeps the service in the foreground. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every update.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open;
        // The detail screen opens at the playing track only when the playlist names one and there
        // is a track index; otherwise the app's launch screen opens.
        if (playlist != null && playlist.detailActivityName != null && trackIndex != -1) {
            open = new Intent().setClassName(this, playlist.detailActivityName).putExtra("TRACK_INDEX", trackIndex);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of the one pending intent with request code 0,
        // so TRACK_INDEX stays current; FLAG_IMMUTABLE exists from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(true)
                .build();
        // Calling this again with the same id replaces the shown notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Both "none" (-1) and 0 are skipped, since a fresh track starts at 0 anyway.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        // With autoPlay cleared by a pause, the track stays loaded and a later play call starts it
        // through the same-track branch.
        if (autoPlay) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayback();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    /** Plays on by the playlist's repeat mode, or stops after its last track. */
    protected void onPlaybackComplete() {
        // Tells screens the finished track's position is back at 0.
        onProgressUpdate(currentItem.uri, 0);
        // A track played outside the playlist (trackIndex -1) always stops here.
        if (playlist != null && trackIndex != -1 && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    /**
     * Subclass hooks; the base versions broadcast or keep the progress task and cache status in
     * step.
     */
    protected void onProgressUpdate(String source, long position) {
        Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, source);
        intent.putExtra(EXTRA_SEEK_POSITION, (int) position);
        sendBroadcast(intent);
    }

    protected void onSourceChanged(String source) {
        Intent intent = broadcastIntent(BROADCAST_TRACK_CHANGED);
        // The index is -1 for a URL played outside the playlist.
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_FILE, source);
        sendBroadcast(intent);
    }

    protected void onPlaybackStart() {
        // Removing first keeps repeated starts from running two update chains.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
        // The cache records whether a remote track is playing from its copy or streaming.
        setCacheStatus(fromCache ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
    }

    protected void onPlaybackPause() {
        handler.removeCallbacks(progressTask);
        // The player is paused, not released, so its position can still be sent; -1 means there is
        // none.
        int position = getPosition();
        if (position >= 0) {
            onProgressUpdate(currentItem.uri, position);
        }
        setCacheStatus(CacheItem.CacheStatus.PAUSED);
    }

    protected void onPlaybackStop() {
        handler.removeCallbacks(progressTask);
        setCacheStatus(CacheItem.CacheStatus.STOPPED);
    }

    private void setCacheStatus(CacheItem.CacheStatus status) {
        // Only remote tracks have cache entries, and nothing is recorded before the cache service
        // is bound.
        if (cacheService != null && currentItem != null && currentItem.isRemote()) {
            cacheService.setStatus(currentItem.uri, status);
        }
    }

    private void changeTrack(int index) {
        // While stopped, only the selection moves and screens are told; the next play call loads
        // it because the player is null.
        if (playbackState == PlaybackState.Stopped) {
            trackIndex = index;
            currentItem = playlist.getItem(index);
            onSourceChanged(currentItem.uri);
        } else {
            startTrack(index, 0);
        }
    }

    private void startTrack(int index, int seekTo) {
        playlist.setCurrentIndex(index);
        prepare(playlist.getItem(index), index, seekTo);
    }

    private void prepare(AudioItem item, int index, int seekTo) {
        // The old track's cache entry is marked STOPPED before the new track replaces currentItem.
        if (currentItem != null && playbackState != PlaybackState.Stopped) {
            onPlaybackStop();
        }
        releasePlayer();
        trackIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        autoPlay = true;
        // Decided once per track, so a download that finishes while streaming does not switch the
        // source.
        fromCache = item.isRemote() && cacheService != null && cacheService.isCached(item.uri);
        onSourceChanged(item.uri);
        setNowPlayingText(getCurrentTitle());

        // The service is passed in as the wrapper's listener, so onPrepared, onCompletion and
        // onError land here.
        player = new MediaPlayerWrapper(this, this, this);
        player.setAudioStreamType(getMediaType());
        // This broadcast already carries the new item.
        setPlaybackState(PlaybackState.Preparing);
        try {
            if (item.isAsset() || item.isRawResource()) {
                AssetFileDescriptor file;
                if (item.isAsset()) {
                    String folder = playlist != null ? playlist.folder : null;
                    // With folder "tracks" and uri "a.mp3" the asset opened is "tracks/a.mp3"; a
                    // null or empty folder uses the uri as is.
                    file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                } else {
                    // A raw resource is looked up by the name stored in uri.
                    file = getResources().openRawResourceFd(getResources().getIdentifier(item.uri, "raw", getPackageName()));
                }
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor is closed once the data source is set.
                file.close();
            } else {
                // A cached copy plays from its local path; any other remote track streams from its
                // URL.
                player.setDataSource(fromCache ? cacheService.getPath(item.uri) : item.uri);
            }
            // Preparation runs asynchronously; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /** Ends playback of a source that cannot be played and tells the screens. */
    private void fail() {
        // Stopping first makes the error arrive after the Stopped broadcast; the title still comes
        // from the kept currentItem.
        stop();
        Intent intent = broadcastIntent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing, getCurrentTitle()));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // The player is stopped before release, and the field is cleared so checks for a null
            // player see it as gone.
            player.stop();
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        // Clearing the text on stop is broadcast too, so screens can hide it.
        sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries the default category, as the cache loader's and saver's do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
