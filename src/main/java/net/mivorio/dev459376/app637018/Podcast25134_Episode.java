/*
 * Shows one podcast episode from a shared playlist, drives its playback through a bound
 * AudioService, and manages its downloaded copy through a bound AudioCacheService. onStart fetches
 * the playlist, renders the track with showTrack, binds both services and registers three
 * broadcast receivers. onStop saves the cache file, unbinds the services and unregisters the
 * receivers, so every service field can be null between those calls and each method checks for it.
 * The connections, receivers, click listeners, menus and a one-second progress runnable all feed
 * the same view helpers, which look views up lazily and keep them in fields. A track counts as the
 * one in the player when isSameAs matches the service's playlist and the service's
 * trackIndex equals this screen's trackIndex.
 */
package net.mivorio.dev459376.app637018;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.mivorio.dev459376.app637018.CacheItem.CacheStatus;

public class Podcast25134_Episode extends MivorioActivity {
	/**
	 * Receivers are created and registered in onStart and set back to null in onStop, so a null
	 * field means the receiver is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Used by the play button and context entry 15. onStart replaces it with
	 * PodcastPreferences.getDefaultPlayMode. playCurrent only branches on it for remote tracks
	 * that are not yet cached.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	// Keeps the seek bar and current time in step with the player while it plays
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs on the seek bar's message queue. It reschedules itself only while the service
			// reports playing, so a pause or stop ends the loop until syncWithService posts it
			// again.
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isTrackPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
						&& audioService.trackIndex == trackIndex;
				// When another track or playlist is in the player, the bar is left untouched, but
				// the loop still continues while the service plays.
				if (isTrackPlaying) {
					int position = audioService.getPosition();
					// A position of zero or less is shown as 0:00 with the bar at its start.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * When this and the service's playlist are the same, onServiceConnected swaps in the service's
	 * instance, so index and state changes made by the service are visible here.
	 */
	private Playlist playlist;
	/**
	 * Position of this podcast's list class in R.array.activity_000_classes, found in onCreate, or
	 * -1 when no entry matches. Passed to FeedHelper.getFeedTitle in showTrack.
	 */
	int parentIndex = -1;
	/**
	 * Index into playlist of the episode on screen. It stays -1 until showTrack accepts an index,
	 * and it is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Options menu items captured in onCreateOptionsMenu. They are null until the menu exists, so
	 * updateGotoItem and updateDownloadMenu skip them before then.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Bound to the thread that creates the activity; used to delay restoring the status text after
	 * a delete.
	 */
	private final Handler handler = new Handler();
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView timeCurrent;
	private TextView timeTotal;
	private ProgressBar downloadProgress;
	/**
	 * serviceBound is set once the connection arrives. bindRequested keeps onStart and
	 * startAndBind from binding a second time while a bind is pending. onStop clears both flags.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service. When get() yields null, the flags
			// stay unset and nothing else runs.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				syncWithService();
				// With a playlist of its own, the screen either adopts the service's playlist or
				// pushes its own into the service.
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// Same playlist: take the service's object so its current index and state
						// are shared with this screen.
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
						} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
								&& servicePlaylist.state != AudioService.PlaybackState.Playing
								&& servicePlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.serviceType = 2;
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.serviceType = 2;
					}
					// Menu visibility depends on audioService, which was null until now.
					supportInvalidateOptionsMenu();
					// If the service is paused on this very item, restart the blinking time
					// display that marks a pause.
					if (audioService != null
							&& playlist.getCurrentIndex() == trackIndex
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startTimeBlink();
						}
					}
				} else {
					// Without a playlist, the screen adopts the service's playlist only if it is
					// player type 2 and was started for this activity. That holds when
					// activityClassName equals this class name or the name contains activityTag.
					// The service's current track is then shown.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.serviceType == 2) {
						String className = Podcast25134_Episode.this.getClass().getName();
						if (className.equals(servicePlaylist.activityClassName)
								|| className.contains(servicePlaylist.activityTag)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// cacheBound is set even when the reference is gone, so onStop still unbinds.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// The per-podcast cache file is loaded before any status query; onStop saves under
				// the same name.
				cacheService.loadCache("Podcast25134_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						if (audioService != null) {
							// When the player is on this track, syncWithService supplies the
							// position, so the stored position is applied only otherwise.
							boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist())
									&& audioService.trackIndex == trackIndex;
							if (!isTrackPlaying) {
								updateProgress(item.uri);
							}
						} else {
							updateProgress(item.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};
	/**
	 * Visibility to apply on the next blink tick; each tick flips it for the following one.
	 */
	private boolean timeBlinkOn;
	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (timeBlinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Static and never assigned in this class; it gates the download entries in the context menu
	 * and in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	private int toolbarColor;
	/**
	 * Default tint for icons and text. applyThemeColor replaces it from the toolbar theme or from
	 * the swatch color.
	 */
	private int textColor = -536870913;

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	/**
	 * Handles playback broadcasts from AudioService. STATE_CHANGED updates the controls only for
	 * player type 2, when the playlist's current index is this track and the broadcast item
	 * matches it. Any other state change resets the display to not playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev459376.app637018.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.STATE");
				int playerType = intent.getIntExtra("net.mivorio.dev459376.app637018.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("net.mivorio.dev459376.app637018.extra.CURRENT_ITEM");

				if (playerType == 2 
						&& playlist != null 
						&& currentItem != null 
						&& playlist.getCurrentIndex() == trackIndex 
						&& currentItem.isSameAs(playlist.getCurrentItem())) {

					// Enum.valueOf throws when the extra names no PlaybackState constant, or when
					// the extra is absent.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updatePlayButtons(state == AudioService.PlaybackState.Playing);

					// Per-state display: playing resyncs the bar and stops the blink, and paused
					// starts the blink. Stopped resets the progress. Preparing shows buffering for
					// a remote track that is not in the cache.
					if (state == AudioService.PlaybackState.Playing) {
						syncWithService();
						stopTimeBlink();
						// A known cache status wins; NONE or an unbound cache falls back to
						// PLAYING through getCacheState.
						showCacheStatus(getCacheState(getCurrentFile(), CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startTimeBlink();
						showCacheStatus(CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopTimeBlink();
						showCacheStatus(getCacheState(getCurrentFile(), CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && 
									item.isRemote() && 
									(cacheService == null || !cacheService.isCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetProgress();
					updatePlayButtons(false);
					stopTimeBlink();
				}
			} else if ("net.mivorio.dev459376.app637018.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION_CHANGED carries the file uri, so it is matched by uri rather than by
				// track index.
				String uri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FILE");
				if (isCurrentFile(uri)) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev459376.app637018.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.formatTime(seekPosition));
					}
					if (cacheService != null) {
						// The position is stored through setSize, so that updateProgress and
						// syncWithService can restore it later from getSize.
						cacheService.setSize(uri, seekPosition);
					}
				}
			} else if ("net.mivorio.dev459376.app637018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update on this screen
			} else if ("net.mivorio.dev459376.app637018.broadcast.TRACK_CHANGED".equals(action)) {
				// The service moved to another track of this playlist; the screen follows it when
				// the index differs.
				int newTrackIndex = intent.getIntExtra("net.mivorio.dev459376.app637018.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newTrackIndex);
				}
			} else if ("net.mivorio.dev459376.app637018.broadcast.ERROR".equals(action)) {
				// Errors change the status text only while the audio service is bound.
				if (audioService == null) {
				} else {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Mirrors the FileDownloader progress, cancel and error broadcasts for the current episode's
	 * uri into the status text, the progress bar and the menu. DOWNLOADED is in the filter built
	 * in onStart but has no branch here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String uri;

			if ("net.mivorio.dev459376.app637018.FileDownloader.broadcast.PROGRESS".equals(intent.getAction())) {
				uri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					long bytesDownloaded = intent.getLongExtra("net.mivorio.dev459376.app637018.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("net.mivorio.dev459376.app637018.extra.TOTAL_BYTES", 0);

					// With a known total, the bar works in the kilobyte units from TimeFormat.toKb
					// and hides once progress reaches the maximum. For example, if both sizes
					// convert to 2048 the bar is set to GONE.
					if (totalSize > 0) {
						setStatusMessage(TimeFormat.formatDownloadProgress(ctx, bytesDownloaded, totalSize, ctx.getString(R.string.downloading_x_of_y_bytesize)));

						int progressKb = TimeFormat.toKb(bytesDownloaded);
						int maxKb = TimeFormat.toKb(totalSize);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(maxKb);
							downloadProgress.setProgress(progressKb);
							downloadProgress.setVisibility(progressKb < maxKb ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormat.formatDownloaded(ctx, bytesDownloaded, ctx.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenu();
				}
			} else if ("net.mivorio.dev459376.app637018.FileDownloader.broadcast.CANCELLED".equals(intent.getAction())) {
				uri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					showCacheStatus(CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			} else if ("net.mivorio.dev459376.app637018.FileDownloader.broadcast.ERROR".equals(intent.getAction())) {
				uri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// A non-empty error text is shown through the error_message format; otherwise
					// the generic ERROR label is used.
					String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(ctx.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			}
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playCurrent(playMode);
		}
	}

	/**
	 * Looks the seek bar up once and keeps it. onStop sets the field back to null, so the next
	 * call after a restart looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache service's status for uri, or defaultValue when that status is NONE or the
	 * cache is unbound. For example, an unbound cache with default STOPPED gives STOPPED.
	 */
	private CacheStatus getCacheState(String uri, CacheStatus defaultValue) {
		CacheStatus status = cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
		if (status == CacheStatus.NONE) {
			status = defaultValue;
		}
		return status;
	}

	/**
	 * A value of -1 means no swatch color: the color is resolved from the toolbar_theme attribute
	 * and kept unchanged if the attribute is missing. Any other value is used as given. The result
	 * tints the play and pause icons with SRC_IN and colors five text views.
	 */
	private void applyThemeColor(int defaultColor) {
		if (defaultColor == -1) {
			int resId = ResourceUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				int themeValue = ResourceUtils.getThemeValue(this, resId);
				this.textColor = ResourceUtils.toColor(themeValue);
			}
		} else {
			this.textColor = defaultColor;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		// Local lookups here leave the cached timeCurrent and statusText fields untouched.
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.textColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.textColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.textColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.textColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.textColor);
		}
	}

	/**
	 * Always sends the intent through startService, which delivers its action to the service. It
	 * binds only when not yet bound; otherwise it resyncs the bar with the bound service right
	 * away.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncWithService();
		}
	}

	/**
	 * Skips ids already present, so an entry is never added twice to the same menu.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int titleRes) {
		if (menu.findItem(menuId) == null) {
			menu.add(Menu.NONE, menuId, Menu.NONE, titleRes);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	private void showCacheStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Starts the current track. Local files and raw resources play directly. A remote, non-live
	 * track plays at once if cached, streams when mode is STREAM, or is otherwise queued for
	 * download with autoplay. A live stream starts nothing here.
	 */
	private void playCurrent(PlayMode mode) {
		// No playlist, or an index outside it, means nothing happens.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// This playlist is installed in the service before the PLAY intent is sent, so
				// TRACK_INDEX refers to it. Player type 2 is what AudioServiceReceiver filters on.
				audioService.setPlaylist(playlist);
				audioService.serviceType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isRawResource()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (cacheService != null) {
							if (cacheService.isCached(item.uri)) {
								Intent play = new Intent("net.mivorio.dev459376.app637018.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								play.putExtra("net.mivorio.dev459376.app637018.extra.TRACK_INDEX", trackIndex);
								play.putExtra("net.mivorio.dev459376.app637018.extra.PLAYER_TYPE", 2);
								// Playback starts from the seek bar position, which is also stored
								// through setSize for later restores.
								int position = getSeekPosition();
								play.putExtra("net.mivorio.dev459376.app637018.extra.SEEK_TO", position);
								cacheService.setSize(item.uri, position);
								// The label reflects whether the service already streams this same
								// file.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									showCacheStatus(CacheStatus.STREAMING);
								} else {
									showCacheStatus(CacheStatus.PLAYING);
								}
								startAndBind(play);
							} else if (mode == PlayMode.STREAM) {
								Intent play = new Intent("net.mivorio.dev459376.app637018.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								play.putExtra("net.mivorio.dev459376.app637018.extra.TRACK_INDEX", trackIndex);
								play.putExtra("net.mivorio.dev459376.app637018.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								play.putExtra("net.mivorio.dev459376.app637018.extra.SEEK_TO", position);
								cacheService.setSize(item.uri, position);
								// The label is PLAYING if the service already plays this file from
								// the cache, otherwise STREAMING.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
									showCacheStatus(CacheStatus.PLAYING);
								} else {
									showCacheStatus(CacheStatus.STREAMING);
								}
								startAndBind(play);
							} else if (isDownloadable(item.uri)) {
								String uri = item.uri;
								if (uri != null && uri.length() > 0) {
									if (StorageChecker.isAvailable()) {
										cacheService.setSize(item.uri, getSeekPosition());
										// A false return means the download did not start, which
										// is reported with a toast.
										if (!cacheService.download(uri, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Intent play = new Intent("net.mivorio.dev459376.app637018.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					play.putExtra("net.mivorio.dev459376.app637018.extra.TRACK_INDEX", trackIndex);
					play.putExtra("net.mivorio.dev459376.app637018.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					play.putExtra("net.mivorio.dev459376.app637018.extra.SEEK_TO", position);
					if (cacheService != null) {
						cacheService.setSize(item.uri, position);
					}
					showCacheStatus(CacheStatus.PLAYING);
					startAndBind(play);
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. It also points the surrounding buttons view
	 * at the matching listener, so a tap anywhere on it toggles.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True unless the status is queued, downloading, downloaded or playing; always false while the
	 * cache is unbound.
	 */
	private boolean isDownloadable(String uri) {
		boolean isDownloadable = false;
		if (cacheService != null) {
			CacheStatus cacheStatus = cacheService.getStatus(uri);
			isDownloadable = cacheStatus != CacheStatus.QUEUED 
					&& cacheStatus != CacheStatus.DOWNLOADING
					&& cacheStatus != CacheStatus.DOWNLOADED 
					&& cacheStatus != CacheStatus.PLAYING;
		}
		return isDownloadable;
	}

	/**
	 * Renders the item at index and makes it the current trackIndex. An index with no item leaves
	 * everything unchanged, trackIndex included.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String dateText = "";

				// A date that parses is shown relative to now, in minute steps and abbreviated.
				// Text that does not parse is shown as given, and missing text hides the date
				// view.
				if (item.dateText != null && item.dateText.length() > 0) {
					Date targetDate = DateUtils2.parse(item.dateText);
					Date currentDate = new Date();
					if (targetDate != null) {
						dateText = DateUtils.getRelativeTimeSpanString(targetDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.dateText;
					}
				}

				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title);
				}
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				// The track text is one-based: trackIndex 0 in a playlist of 12 gives x_of_y with
				// 1 and 12.
				if (trackIndex != -1 && playlist != null) {
					String trackX = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackX);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					if (description != null) {
						descriptionTextView.setText(description);
					} else {
						descriptionTextView.setText(getString(R.string.no_description));
					}
				}
				String artist = "";
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				// Status and stored position come from the cache; both do nothing while it is
				// unbound.
				updateStatus(item.uri);
				updateProgress(item.uri);
				// A duration of zero or less leaves the total time and the bar maximum as they
				// were. Otherwise the maximum is the duration times 1000, so 1800 gives 1800000.
				if (item.duration > 0) {
					setTotalTime(TimeFormat.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateGotoItem();
				updateDownloadMenu();

				// Applies the service's overall playback state, with the same per-state handling
				// as AudioServiceReceiver.
				if (audioService != null) {

					updatePlayButtons(audioService.isPlaying());

					AudioService.PlaybackState state = audioService.getState();

					if (state == AudioService.PlaybackState.Playing) {
						syncWithService();
						stopTimeBlink();
						showCacheStatus(getCacheState(getCurrentFile(), CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startTimeBlink();
						showCacheStatus(CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopTimeBlink();
						showCacheStatus(getCacheState(getCurrentFile(), CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null && 
									item.isRemote() && 
									(cacheService == null || !cacheService.isCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				new StringBuilder("Podcast (").append(FeedHelper.getFeedTitle(this, parentIndex)).append(")");
			}
		}
	}

	/**
	 * True whenever the service holds this same playlist, whatever its track or state;
	 * isCurrentTrackPlaying adds the track index check.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null 
				&& playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True only for QUEUED or DOWNLOADING; false while the cache is unbound.
	 */
	private boolean isDownloading(String uri) {
		boolean isTrackDownloading = false;
		if (cacheService != null) {
			CacheStatus cacheStatus = cacheService.getStatus(uri);
			isTrackDownloading = cacheStatus == CacheStatus.QUEUED 
					|| cacheStatus == CacheStatus.DOWNLOADING;
		}
		return isTrackDownloading;
	}

	private boolean isCurrentTrackPlaying() {
		return audioService != null 
				&& playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * Null or empty uris never match.
	 */
	private boolean isCurrentFile(String uri) {
		boolean result = false;
		if (uri != null && uri.length() > 0) {
			if (uri.equals(getCurrentFile())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Pauses only when the player is on this track. The file is marked PAUSED in the cache before
	 * the PAUSE intent is sent, so status queries see it at once.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) 
					&& audioService.trackIndex == trackIndex;
			if (isTrackPlaying) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
				Intent intent = new Intent("net.mivorio.dev459376.app637018.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void setStatusMessage(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Handles cache broadcasts, matched by the current episode's uri, except LOADED, which is
	 * matched by the cache file name. LOADED and DOWNLOADING have branches here but are not in the
	 * filter built in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction(); 

			if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FILENAME");
				if (filename != null && filename.equals("Podcast25134_cache.dat")) {
					updateDownloadMenu();
				}
			} else if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					updateDownloadMenu();
				}
			} else if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "net.mivorio.dev459376.app637018.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenu();

					// The AUTOPLAY extra from the download request starts playback and marks the
					// file PLAYING; without it the file is marked DOWNLOADED.
					if (intent.getBooleanExtra("net.mivorio.dev459376.app637018.extra.AUTOPLAY", false)) {
						Intent play = new Intent("net.mivorio.dev459376.app637018.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						showCacheStatus(CacheStatus.PLAYING);
						if (uri != null && cacheService != null && playlist != null) {
							// -1 stands for an unbound player, in which case only the status is
							// written, not a position.
							int position = audioService != null ? audioService.getPosition() : -1;
							if (position != -1) {
								cacheService.setSizeAndStatus(uri, position, CacheStatus.PLAYING);
							} else {
								cacheService.setStatus(uri, CacheStatus.PLAYING);
							}
						}
						// This PLAY intent carries no SEEK_TO extra, unlike the ones built in
						// playCurrent.
						play.putExtra("net.mivorio.dev459376.app637018.extra.TRACK_INDEX", trackIndex);
						play.putExtra("net.mivorio.dev459376.app637018.extra.PLAYER_TYPE", 2);
						startAndBind(play);
					} else {
						showCacheStatus(CacheStatus.DOWNLOADED);
						if (uri != null && cacheService != null && playlist != null) {
							int position = audioService != null ? audioService.getPosition() : -1;
							if (position != -1) {
								cacheService.setSizeAndStatus(uri, position, CacheStatus.DOWNLOADED);
							} else {
								cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// The deleted message stays for 4.5 seconds. The delayed task then restores a
					// status from the player, or from the cache when the player is idle or
					// unbound.
					setStatusMessage(ctx.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Runs after the delay, when onStop may already have unbound the
								// services, so each reference is checked again.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheStatus.PLAYING);
									} else if(audioService.isPaused()) {
										showCacheStatus(CacheStatus.PAUSED);
									} else if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(getCurrentFile()));
									}
								} else {
									if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(getCurrentFile()));
									}
								}
								updateDownloadMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast25134_Episode.this, 
							ctx.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					showCacheStatus(CacheStatus.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {

					String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(ctx.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}

					updateDownloadMenu();
				}
			} else if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FILE");

				if (uri != null 
						&& uri.length() > 0 
						&& uri.equals(getCurrentFile())) {

					String name = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.STATUS");
					if (name != null) {
						// Enum.valueOf throws if the name is not a CacheStatus constant.
						CacheStatus status = CacheStatus.valueOf(name);
						showCacheStatus(status);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Does nothing while the cache is unbound.
	 */
	private void updateStatus(String uri) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(uri));
		}
	}

	/**
	 * Uri of the item at trackIndex, or an empty string without a playlist or item. Every receiver
	 * compares broadcast uris against this value.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			return item != null ? item.uri : "";
		} else {
			return "";
		}
	}

	/**
	 * Restores the position stored through setSize. A stored value of zero or less leaves the bar
	 * untouched.
	 */
	private void updateProgress(String uri) {
		if (cacheService != null) {
			int position = cacheService.getSize(uri);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatTime(position));
				}
			}
		}
	}

	/**
	 * Shows the go-to item when the service plays this playlist but sits on another track. The
	 * menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean isVisible = audioService != null && trackIndex != -1 
					&& isPlaylistPlaying() 
					&& !(playlist != null && playlist.getCurrentIndex() == trackIndex);

			if (wasVisible != isVisible) {
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	/**
	 * Recomputes the cache items. isUncachedRemote is true only for a remote item not yet in the cache.
	 * Download then shows when isDownloadable holds, and cancel when the status is DOWNLOADING.
	 * The menu is invalidated only if some visibility changed.
	 */
	private void updateDownloadMenu() {
		boolean changed = false;

		if (cacheService != null && playlist != null) {
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isUncachedRemote = item != null && item.isRemote() && !cacheService.isCached(uri);

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = isUncachedRemote && isDownloadable(uri);
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = isUncachedRemote && cacheService != null && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean isDeleteable = cacheService.isCached(uri);
				if (wasVisible != isDeleteable) {
					deleteItem.setVisible(isDeleteable);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Looks the view up on first use and keeps it in the field shared with the blink task and
	 * stopTimeBlink.
	 */
	private void setCurrentTime(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * Zeroes the bar and the time text; the position stored in the cache is not touched.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up afresh. If the service is ready on this track, the bar takes
	 * the player's duration and position, and the updater starts while playing. Otherwise the bar
	 * shows the position stored in the cache. A listener then turns user drags into seeks.
	 */
	private void syncWithService() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isTrackPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) 
					&& audioService.trackIndex == trackIndex;
			if (audioService.isReady() && isTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				if (totalTime > 0) {
					setTotalTime(TimeFormat.formatTime(totalTime));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int position = cacheService.getSize(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache or an item, only the bar is zeroed and the time text keeps
					// its value.
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					// Programmatic setProgress calls pass fromUser as false and are ignored, so
					// the updater's own updates never trigger a seek.
					if (fromUser) {
						// Only while bound: the player seeks when it is on this track, and the new
						// position is stored either way for updateProgress.
						if (audioService != null) {
							boolean isTrackPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) 
									&& audioService.trackIndex == trackIndex;
							if (isTrackPlaying) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.formatTime(progress));
							if (cacheService != null) {
								cacheService.setSize(getCurrentFile(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar sb) { }

				@Override
				public void onStopTrackingTouch(SeekBar sb) { }
			});
			// Pause shows only when the service plays this very track.
			updatePlayButtons(audioService.isPlaying() && isTrackPlaying);
		}
	}

	/**
	 * Schedules the first tick after the timer's interval; the running flag keeps repeated calls
	 * from scheduling it twice.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}
	/**
	 * Removes pending ticks and makes the time visible again, so a stop does not leave it hidden;
	 * does nothing while timeCurrent is null.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.task);
			blinkTimer.running = false;
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}


	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 are the entries added in onCreateContextMenu. Downloads go through the bound
	 * cache service, or through an AudioCache intent when it is unbound. The AUTOPLAY extra
	 * matches the third download argument.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		// Download and play.
		case 11: 
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, true);
			} else {
				Intent intent = new Intent("net.mivorio.dev459376.app637018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.mivorio.dev459376.app637018.extra.FROM_URI", getCurrentFile());
				intent.putExtra("net.mivorio.dev459376.app637018.extra.AUTOPLAY", true);
				startService(intent);
			}
			return true;
		// Download only, without autoplay.
		case 12: 
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent("net.mivorio.dev459376.app637018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.mivorio.dev459376.app637018.extra.FROM_URI", getCurrentFile());
				intent.putExtra("net.mivorio.dev459376.app637018.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Cancel acts only while the cache is bound; there is no intent fallback.
		case 13: 
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		// Stream ignores the preferred play mode.
		case 14: 
			playCurrent(PlayMode.STREAM);
			return true;
		case 15: 
			playCurrent(playMode);
			return true;
		case 16: //pause
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case 17: //stop
			if (!isPlaylistPlaying()) {
				// do nothing
			} else {
				Intent stop = new Intent("net.mivorio.dev459376.app637018.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stop);
			}
			return true;
		// Rewind seeks the service to 0 and clears the stored position of the service's current
		// item, which may be another track of this playlist. The bar resets only when that item is
		// this track.
		case 18: 
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setSize(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Delete, through the service or a DELETE intent when unbound.
		case 19: 
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentFile());
			} else {
				final Intent intent = new Intent("net.mivorio.dev459376.app637018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.mivorio.dev459376.app637018.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Wires the play, pause and buttons views to their listeners and to the context menu. It also
	 * finds the parent index, restores the saved track, loads the ad and tints the controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25134_activity_title);

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Get the parent list index
		if (parentIndex == -1) {
			int[] resIds = {R.array.activity_000_classes};
			int found = -1;
			// The package name plus each array entry is compared with this fully qualified name.
			// The first match becomes parentIndex, and the outer loop stops once one is found.
			String name = "net.mivorio.dev459376.app637018.Podcast25134";
			for (int resId : resIds) {
				String[] ids = getResources().getStringArray(resId);
				String startPart = getPackageName() + ".";
				for (int i = 0, count = ids.length; i < count; i++) {
					String id = startPart + ids[i];
					if (name.equals(id)) {
						found = i;
						break;
					}
				}
				if (found != -1) {
					break;
				}
			}
			this.parentIndex = found;
		}

		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when "Track" is missing.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25134_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.setupBanner(Podcast25134_Episode.this, contentAdLayout);

		// The hardware volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 selects the theme-derived color until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (null != menu) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService == null || playlist == null) return;
			AudioItem item = playlist.getItem(trackIndex);
			boolean isUncachedRemote = item != null && item.isRemote() && !cacheService.isCached(getCurrentFile());
			if (!isUncachedRemote) {
				if (audioService != null) {
					// Play appears unless this track is playing, pause only while it plays, and
					// stop while it plays or is paused.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			} else {
				if (downloadsEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean isTrackStreamable;
				CacheStatus status;
				if (cacheService != null) {
					String uri = getCurrentFile();
					status = cacheService.getStatus(uri);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					isTrackStreamable = status != CacheStatus.STREAMING 
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED;
				} else {
					isTrackStreamable = false;
				}
				if (isTrackStreamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Reads the seekBar field, so rewind is left out while the bar has not been looked up
			// since onStop.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist playlist = Podcast25134_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		case R.id.preferences:
			Intent settingsIntent = new Intent(this, PodcastPreferences.class);
			startActivity(settingsIntent);
			return true;
		case R.id.share:
			// Builds the title, then in parentheses the artist, album and date joined by commas,
			// each only if present, followed by the uri. For example, title T, artist A and album
			// B with no date give "T (A, B)" plus the uri.
			String shareText = "";
			String activityTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String trackInfo = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.dateText;
					boolean isArtist = artist != null && artist.length() > 0;
					boolean isAlbum = album != null && album.length() > 0;
					boolean isDate = date != null && date.length() > 0;
					if (isArtist || isAlbum || isDate) {
						trackInfo += " (";
						if (isArtist) {
							trackInfo += artist;
							if (isAlbum) {
								trackInfo += ", " + album;
							}
							if (isDate) {
								Date targetDate = DateUtils2.parse(date);
								if (targetDate != null) {
									trackInfo += ", " + DateUtils.formatDateTime(this, targetDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (isAlbum) {
							trackInfo += album;
							if (isDate) {
								Date targetDate = DateUtils2.parse(date);
								if (targetDate != null) {
									trackInfo += ", " + DateUtils.formatDateTime(this, targetDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (isDate) {
							Date targetDate = DateUtils2.parse(date);
							if (targetDate != null) {
								trackInfo += DateUtils.formatDateTime(this, targetDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						trackInfo += ")";
					}

					shareText = trackInfo + " " + audioItem.uri;
				}
			} else {
				// Without a playlist, only the activity title is shared.
				shareText = activityTitle;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The composed text fills the listening_to string, sent as plain text to any app that
			// accepts ACTION_SEND.
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

			startActivity(shareIntent);
			return true;
		// Same rewind as context entry 18.
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setSize(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Stops the player only when it holds this playlist.
		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent stop = new Intent("net.mivorio.dev459376.app637018.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stop);
			}
			return true;
		// Download without autoplay, through the service or a DOWNLOAD intent.
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent("net.mivorio.dev459376.app637018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.mivorio.dev459376.app637018.extra.FROM_URI", getCurrentFile());
				intent.putExtra("net.mivorio.dev459376.app637018.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentFile());
			} else {
				final Intent intent = new Intent("net.mivorio.dev459376.app637018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.mivorio.dev459376.app637018.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		// Jumps to the current index of this playlist; -1 shows a toast instead.
		case R.id.goto_current_track:
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				// Go-to shows when the playlists match, an index is current, and that index is not
				// the one on screen.
				gotoTrackItem.setVisible(isSamePlaylist && index != -1 && index != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			boolean isUncachedRemote = item != null && item.isRemote() && !cacheService.isCached(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(isUncachedRemote && isDownloadable(uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isUncachedRemote && isDownloading(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved so onCreate can restore the track after recreation.
		outState.putInt("Track", trackIndex);

	}

	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast25134_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast25134_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		// Reread on every start, so changes made in PodcastPreferences apply when the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && bindRequested == false) {
			bindRequested = true;
			Intent serviceIntent = new Intent("net.mivorio.dev459376.app637018.audio.action.START", null, 
					getApplicationContext(), AudioService.class);
			// The START intent is bound with BIND_AUTO_CREATE, which creates the service if
			// needed; startService is called later, through startAndBind.
			serviceIntent.putExtra("net.mivorio.dev459376.app637018.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && cacheBindRequested == false) {
			cacheBindRequested = true;
			final Intent cacheIntent = new Intent("net.mivorio.dev459376.app637018.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only while started, and broadcasts sent while stopped are
		// missed. The connection callbacks and syncWithService rebuild the display instead.
		if (audioReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev459376.app637018.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev459376.app637018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev459376.app637018.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev459376.app637018.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev459376.app637018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev459376.app637018.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev459376.app637018.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.mivorio.dev459376.app637018.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev459376.app637018.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev459376.app637018.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev459376.app637018.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.mivorio.dev459376.app637018.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.mivorio.dev459376.app637018.AudioCache.broadcast.DELETED");
			filter.addAction("net.mivorio.dev459376.app637018.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev459376.app637018.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// Uses whatever is bound now; with nothing bound it only refreshes the seek bar reference.
		syncWithService();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (cacheService != null) {
			cacheService.saveCache("Podcast25134_cache.dat");
		} else {
			Intent intent = new Intent("net.mivorio.dev459376.app637018.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("net.mivorio.dev459376.app637018.extra.FILENAME", "Podcast25134_cache.dat");
			startService(intent);
		}

		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so the next lookup runs again; the other cached views are kept.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			this.toolbarColor = color;
			final LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
			if (control != null) {
				control.setBackgroundColor(this.toolbarColor);
			}
			final LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	/**
	 * One checker is shared by all instances of this activity.
	 */
	private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
}
