/*
 * Runs an Android service that keeps a map of audio URIs to cache entries, exposes it through the
 * CacheStore methods, and hands slow work to other services: FileDownloader for downloads, and
 * AudioCacheSaver and AudioCacheLoader for writing the map to a named file and reading it back.
 * Results come back as broadcasts to three inner receivers registered in onCreate. These receivers
 * update the map and re-announce the results under this service's own broadcast actions. Every
 * status change on the map passes through a relay listener, which broadcasts it and forwards it to
 * an optional external listener. Switching files is ordered: selectFile saves the loaded file
 * first and loads the new one only after the saver reports back.
 */
package net.mivorio.dev459376.app637018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Handles results from AudioCacheLoader. Each branch acts only when the filename extra equals
     * loadingFile, so a result for a file no longer being loaded is ignored. After handling,
     * loadingFile goes back to "" so the same name can be loaded again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app637018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(IntentExtras_FILENAME);

                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;

                    // The loaded map replaces the current cache outright, and the cast requires
                    // the extra to be an AudioCacheMap.
                    cache = (AudioCacheMap) intent.getParcelableExtra(IntentExtras_AUDIO_CACHE);

                    // If this load was the pending one, it is cleared so that a later save result
                    // does not start it a second time.
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // Attaches the same relay as onCreate to the replacement map, so its status
                    // changes are broadcast and forwarded to listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheStatus newState) {
                            broadcastStatus(uri, newState);

                            if (listener != null) {
                                listener.onStatusChanged(uri, newState);
                            }
                        }
                    });

                    // LOADED is sent after cache already points at the new map.
                    broadcastLoaded(filename);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev459376.app637018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(IntentExtras_FILENAME);

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev459376.app637018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(IntentExtras_FILENAME);

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver, matched against savingFile. Saved, cancelled and error
     * outcomes all end the save the same way and then start loading any pendingFile, so a file
     * chosen through selectFile is loaded whether or not the save of the previous file succeeded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app637018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(IntentExtras_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    broadcastSaved(filename);

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Example: with a.dat loaded, selectFile("b.dat") set pendingFile to b.dat
                        // and saved a.dat; the SAVED broadcast for a.dat arrives here and starts
                        // loading b.dat.
                        loadCache(pendingFile);

                        // loadCache already clears pendingFile when it starts a load; this line
                        // also clears it when loadCache returns early, for example when b.dat is
                        // already loadingFile.
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev459376.app637018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(IntentExtras_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);

                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev459376.app637018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(IntentExtras_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);

                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader progress into the map. Each branch ignores a null or empty URI and
     * any URI the map does not contain, so a download for an entry that a loaded map no longer
     * holds changes nothing. The action matches at most one string, so only one branch runs even
     * though DOWNLOADING is tested by a separate if.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Download process has started.
            if ("net.mivorio.dev459376.app637018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(IntentExtras_FROM_URI);

                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        String toPath = intent.getStringExtra(IntentExtras_TO_PATH);

                        cache.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);

                        broadcastDownloading(fromURI, toPath);
                    }
                }
            }

            // Download process has completed.
            if ("net.mivorio.dev459376.app637018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(IntentExtras_FROM_URI);

                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        String toPath = intent.getStringExtra(IntentExtras_TO_PATH);

                        cache.setComplete(fromURI, true);

                        cache.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay value was passed to FileDownloader by download and comes
                        // back here, so the DOWNLOADED broadcast carries the caller's original
                        // choice.
                        boolean autoplay = intent.getBooleanExtra(IntentExtras_AUTOPLAY, false);

                        broadcastDownloaded(fromURI, toPath, autoplay);
                    }
                }
            }

            // The download has been cancelled.
            else if ("net.mivorio.dev459376.app637018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(IntentExtras_FROM_URI);

                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        // Cancellation changes only the status; the path set by download stays on
                        // the entry.
                        cache.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            }

            // An error has occurred during the download process.
            else if ("net.mivorio.dev459376.app637018.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(IntentExtras_FROM_URI);

                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        cache.setStatus(fromURI, CacheItem.CacheStatus.ERROR);

                        String message = intent.getStringExtra(IntentExtras_ERROR_MESSAGE);

                        // A non-empty message from the downloader is passed on; otherwise the
                        // error broadcast carries only an empty FILE extra.
                        if (message != null && message.length() > 0) {
                            broadcastError(message);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Extra keys shared by the intents this service receives, the intents it sends to its helper
     * services, and its own broadcasts.
     */
    public static final String IntentExtras_AUTOPLAY = "net.mivorio.dev459376.app637018.extra.AUTOPLAY";
    public static final String IntentExtras_OVERWRITE = "net.mivorio.dev459376.app637018.extra.OVERWRITE";
    public static final String IntentExtras_STATUS = "net.mivorio.dev459376.app637018.extra.STATUS";

    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted there but do nothing.
     */
    public static final String ACTION_START = "net.mivorio.dev459376.app637018.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "net.mivorio.dev459376.app637018.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "net.mivorio.dev459376.app637018.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "net.mivorio.dev459376.app637018.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "net.mivorio.dev459376.app637018.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "net.mivorio.dev459376.app637018.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends, each sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "net.mivorio.dev459376.app637018.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev459376.app637018.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev459376.app637018.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_STATUS_CHANGED = "net.mivorio.dev459376.app637018.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "net.mivorio.dev459376.app637018.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "net.mivorio.dev459376.app637018.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "net.mivorio.dev459376.app637018.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev459376.app637018.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "net.mivorio.dev459376.app637018.AudioCache.broadcast.DELETED";

    public static final String IntentExtras_AUDIO_CACHE = "net.mivorio.dev459376.app637018.extra.AUDIO_CACHE";
    public static final String IntentExtras_FILENAME = "net.mivorio.dev459376.app637018.extra.FILENAME";
    public static final String IntentExtras_FROM_URI = "net.mivorio.dev459376.app637018.extra.FROM_URI";
    public static final String IntentExtras_TO_PATH = "net.mivorio.dev459376.app637018.extra.TO_PATH";
    public static final String IntentExtras_ERROR_MESSAGE = "net.mivorio.dev459376.app637018.extra.ERROR_MESSAGE";
    public static final String IntentExtras_FILE = "net.mivorio.dev459376.app637018.extra.FILE";

    /**
     * Current map. It is replaced wholesale when a load completes and set to null in onDestroy,
     * after which the delegating methods return their defaults.
     */
    private CacheStore cache;
    /**
     * Optional external listener, called after each status broadcast; it may be null.
     */
    private CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @SuppressWarnings("unused")
    private final Handler handler;

    /**
     * savingFile names the file a save is running for, or "" for none. Saver broadcasts for other
     * names are ignored, and saveCache will not start a second save of the same name.
     */
    private boolean saving;
    private String savingFile;

    /**
     * loadingFile names the file a load is running for, or "" for none, with the same matching and
     * duplicate rules as savingFile.
     */
    private boolean loading;
    private String loadingFile;

    /**
     * Last file whose load completed. selectFile and onDestroy save the map back to it, and
     * nothing but the loader receiver changes it.
     */
    private String loadedFile;
    /**
     * File to load once the running save ends; "" means none.
     */
    private String pendingFile;

    /**
     * Gives the service a map before onCreate runs, so the delegating methods work immediately.
     * savingFile and loadingFile stay null until onCreate sets them to "", and since equals with a
     * null argument returns false, saveCache and loadCache still start in that window.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
        handler = new Handler();
        loadedFile = "";
        pendingFile = "";
    }

    /**
     * Each CacheStore method here forwards to the current map. When the map is null after
     * onDestroy, the getters return a neutral default instead ("" for strings, an empty item,
     * false, -1 for size, NONE for status) and the setters do nothing.
     */
    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final void setSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    @Override
    public final void setSizeAndStatus(String key, int size, CacheItem.CacheStatus newState) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, newState);
        }
    }

    @Override
    public final void setPath(String key, String path) {
        if (cache != null) {
            cache.setPath(key, path);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus newState) {
        if (cache != null) {
            cache.setStatus(key, newState);
        }
    }

    @Override
    public final void setComplete(String key, boolean isComplete) {
        if (cache != null) {
            cache.setComplete(key, isComplete);
        }
    }

    /**
     * Stores only the external listener. The map keeps the relay listener installed in onCreate or
     * on load, and that relay calls this one.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the file is already present or a download was handed to FileDownloader.
     * Returns false when there is no map, the URI is null or empty, or storage is unavailable.
     * With overwrite false, a cached entry whose file still exists is just marked READY and
     * announced as already in cache; if that file is gone, the method falls through to a fresh
     * download.
     */
    public final boolean download(String fromURI, boolean overwrite, boolean autoplay) {
        if (cache != null) {
            if (fromURI != null && fromURI.length() > 0) {
                if (!overwrite && cache.isCached(fromURI)) {
                    String storedPath = cache.getPath(fromURI);

                    File storedFile = new File(storedPath);

                    if (storedFile.exists()) {
                        cache.setStatus(fromURI, CacheItem.CacheStatus.READY);

                        broadcastAlreadyInCache(fromURI, storedPath, autoplay);

                        return true;
                    }
                }

                // From here the entry is QUEUED and gets a path from createPath. FileDownloader's
                // own broadcasts then move it to DOWNLOADING and later states.
                if (StorageChecker.isAvailable()) {

                    cache.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);

                    // The cache folder is created before a path inside it is chosen and handed to
                    // the downloader.
                    File cacheDir = new File(cache.getCacheFolder());

                    //// MKDIRS ////
                    cacheDir.mkdirs();
                    String toPath = cache.createPath(fromURI);

                    cache.setPath(fromURI, toPath);

                    Intent downloaderIntent = new Intent(this, FileDownloader.class);

                    downloaderIntent.putExtra(IntentExtras_FROM_URI, fromURI);

                    downloaderIntent.putExtra(IntentExtras_TO_PATH, cache.getPath(fromURI));

                    downloaderIntent.putExtra("net.mivorio.dev459376.app637018.extra.ACCEPT_HEADER", "audio/*");

                    downloaderIntent.putExtra(IntentExtras_AUTOPLAY, autoplay);

                    downloaderIntent.putExtra(IntentExtras_OVERWRITE, overwrite);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

                    unacceptableMimeTypes.add("text/html");

                    downloaderIntent.putStringArrayListExtra("net.mivorio.dev459376.app637018.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(downloaderIntent);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sent instead of DOWNLOADED when download finds the file present, with the same three extras
     * as broadcastDownloaded.
     */
    final void broadcastAlreadyInCache(String fromURI, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras_FROM_URI, fromURI);
        intent.putExtra(IntentExtras_TO_PATH, toPath);
        intent.putExtra(IntentExtras_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations under one action, so only the filename tells
     * them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromURI, String toPath) {
        // Notify the UI that we have started downloading.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras_FROM_URI, fromURI);
        intent.putExtra(IntentExtras_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath, boolean autoplay) {
        // Notify the UI that we have completely downloaded the file.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras_FROM_URI, fromURI);
        intent.putExtra(IntentExtras_TO_PATH, toPath);
        intent.putExtra(IntentExtras_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Form used when a helper gave no message; it carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        // Notify the UI that an error has occurred.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras_FILE, "");
        sendBroadcast(intent);
    }

    final void broadcastError(String message) {
        // Notify the UI that an error has occurred.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Form used by deleteFile; the URI goes under FROM_URI, not under FILE as in broadcastStatus.
     */
    final void broadcastError(String file, String message) {
        // Notify the UI that an error has occurred for the given file.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras_ERROR_MESSAGE, message);
        intent.putExtra(IntentExtras_FROM_URI, file);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Notify the UI that the cache has been loaded from storage.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        // Notify the UI that the cached file has been deleted.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras_FROM_URI, fromURI);
        intent.putExtra(IntentExtras_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * Sends a CANCEL action to FileDownloader only when the entry is DOWNLOADING, so a QUEUED
     * entry or one in any other state gets no request. The status is not changed here; it becomes
     * CANCELLED when FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromURI) {
        if (cache != null) {
            if (fromURI != null && fromURI.length() > 0) {
                CacheItem.CacheStatus state = cache.getStatus(fromURI);

                if (state != CacheItem.CacheStatus.QUEUED && state == CacheItem.CacheStatus.DOWNLOADING) {
                    // Issue the cancel request
                    Intent downloaderIntent = new Intent("net.mivorio.dev459376.app637018.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);

                    downloaderIntent.putExtra(IntentExtras_FROM_URI, fromURI);

                    startService(downloaderIntent);
                }
            }
        }
    }

    @Override
    public final boolean contains(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    /**
     * Returns false when there is no map, the URI is null or empty, storage is unavailable, or the
     * entry is not cached. Otherwise it returns true, even though the deletion itself finishes
     * later on DeleteTask. An existing file is deleted in the background, and the outcome is
     * reported by broadcastDeleted or an error broadcast. A missing file is only marked incomplete
     * and READY, with no broadcast. An empty path also returns true with nothing changed.
     */
    public final boolean deleteFile(final String fromURI) {
        if (cache == null || fromURI == null || fromURI.length() <= 0 || !StorageChecker.isAvailable()) {
            return false;
        }

        if (cache.isCached(fromURI)) {
            final String path = cache.getPath(fromURI);

            if (path != null && path.length() > 0) {
                File fileToDelete = new File(path);

                if (fileToDelete.exists()) {
                    DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                // The entry stays in the map with its path, and only completeness
                                // and status are reset, so a later download can fill it again.
                                cache.setComplete(fromURI, false);
                                cache.setStatus(fromURI, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromURI, path);
                            } else {
                                broadcastError(fromURI, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute((Object[]) new String[] {path});
                } else {
                    cache.setComplete(fromURI, false);
                    cache.setStatus(fromURI, CacheItem.CacheStatus.READY);
                }
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    @Override
    public final int getSize(String key) {
        return cache != null ? cache.getSize(key) : -1;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    @Override
    public final String getDisplayName(String key) {
        return cache != null ? cache.getDisplayName(key) : "";
    }

    @Override
    public final String createPath(String uri) {
        return cache != null ? cache.createPath(uri) : "";
    }

    /**
     * Starts AudioCacheSaver with the whole map and the target name. Null or empty names are
     * ignored, which makes the save in onDestroy do nothing when no file was loaded. A name equal
     * to savingFile is skipped, so one file is not saved twice at once. The map must be an
     * AudioCacheMap, as the cast requires.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFile)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                    saverIntent.putExtra(IntentExtras_AUDIO_CACHE, (AudioCacheMap) cache);

                    saverIntent.putExtra(IntentExtras_FILENAME, filename);

                    saving = true;

                    savingFile = filename;

                    startService(saverIntent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name; the map itself is not touched until the LOADED
     * broadcast arrives. A name equal to loadingFile is skipped. Starting the pending file clears
     * pendingFile, so the saver receiver does not start it again.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(loadingFile)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                    loaderIntent.putExtra(IntentExtras_FILENAME, filename);

                    loading = true;

                    loadingFile = filename;

                    startService(loaderIntent);

                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Switches the cache to another file. With nothing loaded, it loads directly. Choosing a
     * different file records it as pending and saves the loaded one first, and
     * AudioCacheSaverReceiver loads the pending file once that save ends. Choosing the loaded file
     * clears any pending choice. An empty name does nothing, and a null one throws at length().
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(filename);
            } else {
                if (!filename.equals(loadedFile)) {
                    pendingFile = filename;

                    saveCache(loadedFile);
                } else {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Ensures a real map exists, replacing a null map or AudioCacheMap.EMPTY with a new one. It
     * then installs the relay listener and registers each of the three receivers once, resetting
     * the matching saving or loading state as it does so.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheStatus newState) {
                broadcastStatus(uri, newState);

                if (listener != null) {
                    listener.onStatusChanged(uri, newState);
                }
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637018.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("net.mivorio.dev459376.app637018.FileDownloader.broadcast.DOWNLOADING");

            filter.addAction("net.mivorio.dev459376.app637018.FileDownloader.broadcast.CANCELLED");

            filter.addAction("net.mivorio.dev459376.app637018.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637018.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("net.mivorio.dev459376.app637018.AudioCacheSaver.broadcast.CANCELLED");

            filter.addAction("net.mivorio.dev459376.app637018.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                saving = false;

                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637018.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("net.mivorio.dev459376.app637018.AudioCacheLoader.broadcast.CANCELLED");

            filter.addAction("net.mivorio.dev459376.app637018.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;

                loadingFile = "";
            }
        }
    }

    /**
     * On Android 13 and later, the receivers are registered as not exported, so only broadcasts
     * from this app reach them. Older versions have no such flag and use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the receivers first, then asks for the loaded file to be saved, detaches the
     * relay listener and drops the map. Because the saver receiver is gone by then, no SAVED
     * handling or pending load follows this last save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);

            saverReceiver = null;

            saving = false;

            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loading = false;

            loadingFile = "";
        }

        // saveCache hands the map to the saver before cache is set to null below; with no file
        // loaded, the name is "" and nothing is saved.
        saveCache(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * Maps each action to a method. Every intent must carry an action, since a null one would
     * throw at equals. Save and load fall back to a fixed default file name when none is given.
     * START_NOT_STICKY tells the system not to restart the service with these intents if it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(IntentExtras_FILENAME);

            if (filename == null || filename.length() == 0) {
                filename = "net.mivorio.dev459376.app637018_cache.dat";
            }

            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(IntentExtras_FILENAME);

            if (filename == null || filename.length() == 0) {
                filename = "net.mivorio.dev459376.app637018_cache.dat";
            }

            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromURI = intent.getStringExtra(IntentExtras_FROM_URI);

            boolean overwrite = intent.getBooleanExtra(IntentExtras_OVERWRITE, false);

            boolean autoplay = intent.getBooleanExtra(IntentExtras_AUTOPLAY, false);

            download(fromURI, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromURI = intent.getStringExtra(IntentExtras_FROM_URI);

            deleteFile(fromURI);
        }

        return START_NOT_STICKY;
    }

    final void broadcastSaved(String filename) {
        // Notify the UI that the cache has been saved.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Called by the relay listener for every status change. The status is sent as its enum name
     * and the URI under the FILE key, so newState must not be null.
     */
    final void broadcastStatus(String fromURI, CacheItem.CacheStatus newState) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras_STATUS, newState.name());
        intent.putExtra(IntentExtras_FILE, fromURI);
        sendBroadcast(intent);
    }
}
