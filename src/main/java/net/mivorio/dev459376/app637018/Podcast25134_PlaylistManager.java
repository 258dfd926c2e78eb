/*
 * An IntentService that loads, saves and expands a playlist on its worker thread, choosing the
 * work from the intent's action string and reporting each outcome as a broadcast. LOAD goes
 * through loadPlaylist. SAVE goes through savePlaylist. EXPAND feeds string-array resources to a
 * Playlist.PlaylistExpander. A successful LOAD or EXPAND replaces the static currentPlaylist,
 * which SAVE and EXPAND later read. Every stage records a PlaylistStatus through setStatus, which
 * also persists it in private shared preferences so the static readStatus helpers can query it
 * from any context. CANCEL is acted on in onStartCommand, before the intent is queued, so it can
 * flag work that is already running.
 */
package net.mivorio.dev459376.app637018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25134_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus, kept in memory so broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast can report it without reading preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives each service instance: LOAD and EXPAND set it, SAVE and EXPAND read
	 * it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast25134_PlaylistManager() {
		super("Podcast25134_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILENAME");
		    	// The default of 24*60*60*1000 is 86,400,000 ms, one day; loadPlaylist treats a
		    	// value of zero or less as "accept any age".
		    	long maxAgeMillis = intent.getLongExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

		    	Playlist playlist = null;
		    	// A null or empty filename fails at once with ERROR_LOADING, without touching
		    	// storage.
		    	if (filename==null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
		    	} else {
		    		playlist = loadPlaylist(filename, maxAgeMillis);
		    		
					// Cancellation is checked after loadPlaylist returns: either the flag set in
					// onStartCommand or the cancelled state of the file or the expander.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
		    		} else {
			    		// A null playlist leaves the status loadPlaylist chose (STALE, NOT_FOUND,
			    		// ERROR_LOADING, or LOADING for a failed file), and that name goes out in
			    		// the STATUS extra so receivers can tell the cases apart.
			    		if (playlist != null) {
					    	if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so
								// receivers calling getCurrentPlaylist see the new playlist; the
								// status stays FRESH.
								currentPlaylist = playlist;
								localIntent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(localIntent);
				    		}
			    		} else {
							Intent localIntent = new Intent();
							localIntent.setAction("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            localIntent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.STATUS", status.name());
					    	localIntent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(localIntent);
			    		}
		    		}
		    	}
		    	
			} else if ("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		    	String filename = intent.getStringExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING
				// when that is null.
				savePlaylist(currentPlaylist, filename);

			} else if ("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.action.EXPAND".equals(action)) {

				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
		    	// The static is copied into a local so that the whole expansion works from one
		    	// playlist even if setCurrentPlaylist is called meanwhile.
		    	Playlist aPlaylist = currentPlaylist;
		    	if (aPlaylist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
		    	} else {
			    	String playlistId = aPlaylist.id;
					// All four ids must name string-array resources, because getStringArray throws
					// Resources.NotFoundException for an id that has none.
					int filesResId = intent.getIntExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	String filename = intent.getStringExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILENAME");
			    	// An empty filename turns saving off here; a null filename still passes this
			    	// test, and savePlaylist then rejects it with ERROR_SAVING.
			    	boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
				
			    	if (cancelled) {	
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, aPlaylist.id);
			    	} else {
			
						if (aPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
			    				// The expander is stored in the field before expanding so that
			    				// onStartCommand and onDestroy can cancel it mid-run.
			    				playlistExpander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.title);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Metadata is copied from the current playlist so the expanded
									// playlist carries the same description, image, author and
									// link.
									playlistExpander.description = aPlaylist.description;
									playlistExpander.imageUrl = aPlaylist.imageUrl;
									playlistExpander.author = aPlaylist.author;
									playlistExpander.link = aPlaylist.link;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
			    	}
					// A cancel that reached only the expander reports CANCELLED_EXPANDING with the
					// playlist id; when the cancelled flag itself is set, nothing further is sent
					// here.
					if (!cancelled && playlistExpander != null && playlistExpander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
					} else if (!cancelled) {
						if (playlist != null) {
				    		setStatus(PlaylistStatus.EXPANDED);
					    	if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								localIntent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(localIntent);
				    		}
							// Saving follows the EXPANDED broadcast, so the stored status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfter) { 
								savePlaylist(playlist, filename);
							}
						} else {
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					    	broadcastError(null, playlistId);
						}
					}
		    	}
		    	
			} else if ("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
	    	}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread for each start before the intent is queued,
			// so CANCEL reaches running work instead of waiting behind it. The flag is never
			// cleared on this instance.
			if ("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.action.CANCEL".equals(action)) {
	    		cancelled = true;
	    		if (playlistFile != null) {
	    			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
	    		}
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	

	
	@Override
	public void onDestroy() {
		// A save in progress is left alone; a file still loading, or saving under any other
		// status, is marked cancelled before the service goes away.
		if ((status != PlaylistStatus.SAVING) 
				&& playlistFile != null
				&& (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING))
		{
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file loaded without failing or being cancelled and is
	 * fresh. For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
	 * the age exceeds the limit, so the status becomes STALE and the result is null. A timestamp
	 * in the future gives a negative age and is stale as well.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Assigned to the field before load so that a CANCEL arriving during the load can mark
		// this very file.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis(); 
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)) {
					// cancelled or failed: no playlist
				} else {
					long ageMillis = now - playlistFile.timestampMillis;
					if (maxAgeMillis > 0 && (ageMillis<0 || ageMillis>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistFile, this);
			    		setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf relies on the stored string being a
	 * constant name, as setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
	    return status;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Wraps the playlist in a new PlaylistFile and writes it to an app-private file of that name,
	 * replacing any earlier content. On success the status becomes SAVED and PLAYLIST_SAVED is
	 * broadcast; null arguments or a write error lead to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) { 

			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			Playlist.PlaylistFile aPlaylistFile = playlistFile;
			try {
				if (aPlaylistFile != null) {
					aPlaylistFile.state = Playlist.PlaylistFile.FileState.SAVING;
		
					DataOutputStream out = null;
					try {
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						aPlaylistFile.write(out);
						aPlaylistFile.state = Playlist.PlaylistFile.FileState.SAVED;
					} catch (IOException e) {
						aPlaylistFile.state = Playlist.PlaylistFile.FileState.FAILED;
						// The rethrow skips the success broadcast and lands in the outer catch,
						// which falls through to the ERROR_SAVING path; the finally still flushes
						// and closes the stream.
						throw e;
					} finally {
						if (out != null) {
							try {
								out.flush();
							} finally {
								out.close();
							}
						}
					}
					
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(localIntent);
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// reached for invalid arguments or when writing failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus aStatus = readStatus(context);
		return (aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus aStatus = readStatus(context);
		return (aStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving here too.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus aStatus = readStatus(context);
		return (aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING);
	}
	  
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
  
	
	/**
	 * The STATUS extra always carries the current status; the filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	localIntent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	localIntent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		sendBroadcast(localIntent);
	}
}
