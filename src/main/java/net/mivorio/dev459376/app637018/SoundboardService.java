/*
 * A soundboard audio service built on AudioService that turns incoming intents into playback
 * commands. It uses its own set of action strings, the system stream and transient focus gain.
 * When play is requested while a clip is already playing, it restarts that clip from the
 * beginning. Once the player is prepared, it sets the state to Playing, shows the title with a
 * playing label in the notification and starts playback. The base class's progress and state
 * callbacks are left empty.
 */
package net.mivorio.dev459376.app637018;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	public SoundboardService()
	{
	}

	@Override
	void updateFocusState() {
		// Focus is only requested when it isn't already held and a manager exists. A refused
		// request leaves the state unchanged, so the next call tries again.
		if ( (focusState != AudioFocusState.Focused) && (focusManager != null) ) {
			if (focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = AudioFocusState.Focused;
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
	}
    
    // Handle intents
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		// Each comparison calls equals on the constant, so a null action matches nothing
    		// instead of throwing. An unknown action is ignored.
    		if (this.getSkipAction().equals(action)) {
    			skip();
    		} else if (this.getPauseAction().equals(action)) {
    			pause(true);
    		} else if (this.getPlayAction().equals(action)) {
    			play(intent);
    		} else if (this.getStopAction().equals(action)) {
    			stop();
    		} else if (this.getRewindAction().equals(action)) {
   			    rewind();
    		} else if ("net.mivorio.dev459376.app637018.soundboard.action.URL".equals(action)) {
    			playUrl(intent);
    		} else if ("net.mivorio.dev459376.app637018.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
    			pauseIfPlaying();
    		} else if ("net.mivorio.dev459376.app637018.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
    			playIfPaused(intent);
    		}
    	}
    	// With START_NOT_STICKY, the system does not recreate the service after killing it unless
    	// new intents arrive.
    	return START_NOT_STICKY;
    }
    
	@Override
	final void play(Intent i) { 
		// Seeking to 0 before delegating makes a repeated play restart the clip. This only happens
		// when the player reports that seeking is allowed.
		if ((playbackState == PlaybackState.Playing) && (player != null) && 
				player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
			player.seekTo(0);
		}
		super.play(i);
	}
    
	@Override
	public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
	}

	@Override
	protected final void onPlaybackComplete() { }
	@Override
	protected final void onProgressUpdate(String source, long position) { }
	@Override
	protected final void onSourceChanged(String source) { }
	@Override
	protected final void onPlaybackStart() { }
	@Override
	protected final void onPlaybackPause() { }
	@Override
	protected final void onPlaybackStop() { }
	@Override
	final int getMediaType() { return AudioManager.STREAM_SYSTEM; }
	@Override
	final int getFocusType() { return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT; }

	@Override
	public final String getPlayAction() { 
		return "net.mivorio.dev459376.app637018.soundboard.action.PLAY";
	}
	@Override
	public final String getPauseAction() { 
		return "net.mivorio.dev459376.app637018.soundboard.action.PAUSE";
	}
	@Override
	public final String getStopAction() { 
		return "net.mivorio.dev459376.app637018.soundboard.action.STOP";
	}
	@Override
	public final String getSkipAction() { 
		return "net.mivorio.dev459376.app637018.soundboard.action.SKIP";
	}
	@Override
	public final String getRewindAction() {
	    return "net.mivorio.dev459376.app637018.soundboard.action.REWIND";
	}

}
