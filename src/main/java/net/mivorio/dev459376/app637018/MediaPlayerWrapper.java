/*
 * Puts a MediaPlayer behind a state machine. Each public call first asks canPerform whether its
 * operation is allowed in the current state, runs only then, and records the resulting state. The
 * player's prepared, completion and error callbacks set PREPARED, PLAYBACK_COMPLETED and ERROR
 * before they reach the owner's listeners. A disallowed call does nothing, and the getters return
 * -1 instead. release runs in any state and ends in END, after which no guarded call reaches the
 * player.
 */
package net.mivorio.dev459376.app637018;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A MediaPlayer that keeps track of its own state, so that only the calls the MediaPlayer state
 * diagram allows in that state reach it: any other call is ignored. The owner's prepared,
 * completion and error listeners are called after the state is updated.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Operations canPerform can be asked about; a caller can check first to tell an ignored call
     * from one that ran.
     */
    public enum Operation {
        SET_DATA_SOURCE,
        PREPARE_ASYNC,
        START,
        PAUSE,
        STOP,
        SEEK_TO,
        GET_POSITION,
        GET_DURATION
    }

    /**
     * Nothing in the wrapper returns the state to IDLE, so each wrapper accepts one data source in
     * its lifetime.
     */
    private enum State {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        ERROR,
        END
    }

    /**
     * Created with the wrapper, so the wrapper starts in IDLE together with the new player.
     */
    private final MediaPlayer player = new MediaPlayer();
    private State state = State.IDLE;

    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;
    private final MediaPlayer.OnErrorListener errorListener;

    public MediaPlayerWrapper(MediaPlayer.OnPreparedListener preparedListener,
            MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
        this.preparedListener = preparedListener;
        this.completionListener = completionListener;
        this.errorListener = errorListener;
        // Registering the wrapper itself means the state is updated before the owner's listener
        // sees a callback.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    public boolean canPerform(Operation operation) {
        switch (operation) {
            case SET_DATA_SOURCE:
                return state == State.IDLE;
            case PREPARE_ASYNC:
                // STOPPED is accepted because a stopped player has to be prepared again before it
                // can start.
                return state == State.INITIALIZED || state == State.STOPPED;
            case START:
                // START is refused in INITIALIZED and STOPPED: the player must first pass through
                // prepareAsync and onPrepared.
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.PLAYBACK_COMPLETED;
            case PAUSE:
                return state == State.STARTED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED;
            case STOP:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.STOPPED || state == State.PLAYBACK_COMPLETED;
            case SEEK_TO:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.PLAYBACK_COMPLETED;
            case GET_POSITION:
                // The only check written as exclusions, so it also allows IDLE, INITIALIZED and
                // STOPPED.
                return state != State.PREPARING && state != State.ERROR && state != State.END;
            case GET_DURATION:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.STOPPED || state == State.PLAYBACK_COMPLETED;
            default:
                return false;
        }
    }

    /** True once prepared, until stopped, reset or failed: position and duration are known. */
    public boolean isPrepared() {
        // Reuses the SEEK_TO check, so a change to that case also changes this answer.
        return canPerform(Operation.SEEK_TO);
    }

    public void setAudioStreamType(int streamType) {
        // Allowed only before a data source is set; later calls are dropped without notice.
        if (state == State.IDLE) {
            player.setAudioStreamType(streamType);
        }
    }

    public void setDataSource(String path) throws IOException {
        if (canPerform(Operation.SET_DATA_SOURCE)) {
            player.setDataSource(path);
            // The state changes only after setDataSource returns, so when it throws IOException
            // the wrapper stays IDLE and a retry is allowed.
            state = State.INITIALIZED;
        }
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        if (canPerform(Operation.SET_DATA_SOURCE)) {
            player.setDataSource(fd, offset, length);
            state = State.INITIALIZED;
        }
    }

    public void prepareAsync() {
        if (canPerform(Operation.PREPARE_ASYNC)) {
            // Set before the call: prepareAsync returns at once, and onPrepared or onError moves
            // the state on later.
            state = State.PREPARING;
            player.prepareAsync();
        }
    }

    public void start() {
        if (canPerform(Operation.START)) {
            player.start();
            state = State.STARTED;
        }
    }

    public void pause() {
        if (canPerform(Operation.PAUSE)) {
            player.pause();
            state = State.PAUSED;
        }
    }

    public void stop() {
        if (canPerform(Operation.STOP)) {
            player.stop();
            state = State.STOPPED;
        }
    }

    public void seekTo(int millis) {
        if (canPerform(Operation.SEEK_TO)) {
            // Seeking leaves the state as it is.
            player.seekTo(millis);
        }
    }

    /** The position in milliseconds, or -1 when the player cannot tell. */
    public int getCurrentPosition() {
        // In PREPARING, for example, this returns -1 without touching the player.
        return canPerform(Operation.GET_POSITION) ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 when the player cannot tell. */
    public int getDuration() {
        return canPerform(Operation.GET_DURATION) ? player.getDuration() : -1;
    }

    public void release() {
        // Not guarded, so it also reaches the player after an earlier release.
        player.release();
        state = State.END;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = State.PREPARED;
        preparedListener.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = State.PLAYBACK_COMPLETED;
        completionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = State.ERROR;
        return errorListener.onError(mp, what, extra);
    }
}
