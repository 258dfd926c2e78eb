/*
 * Runs file downloads one at a time on a background worker and reports each stage as a broadcast
 * intent. onHandleIntent reads the source URI, target path, accept header, rejected MIME types and
 * overwrite flag. downloadFile then holds a Wi-Fi lock while HttpHelper streams the body into the
 * file. A BroadcastProgressListener turns each progress callback into a progress broadcast and
 * returns the cancel flag to HttpHelper. Cancellation comes through onStartCommand or onDestroy,
 * which set the volatile flags on the service and on the current listener, and onHandleIntent then
 * sends a cancelled broadcast instead of a downloaded one.
 */
package net.mivorio.dev459376.app637018;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the main thread by a cancel command or onDestroy, and read on the worker thread
     * after the download returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and compared on the main thread against the URI carried by a
     * cancel intent.
     */
    private volatile String sourceUri;
    /**
     * Replaced for each download, so a cancel reaches only the listener of the transfer in
     * progress.
     */
    BroadcastProgressListener progressListener;

    /**
     * Binds HttpHelper progress callbacks to one source URI; totalBytes is the sum of every
     * addBytes call and travels with each progress broadcast.
     */
    private final class BroadcastProgressListener implements HttpHelper.ProgressListener {

        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        BroadcastProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress broadcasts stop once cancelled, and returning true hands the cancel back to
            // the caller of onProgress.
            if (!cancelled) broadcastProgress(fromUri, progressBytes, totalBytes);
            return cancelled;
        }

        @Override
        public final void addBytes(long num) {
            this.totalBytes += num;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or null when an argument is missing or an IOException occurs; a
     * file name that cannot be guessed throws IllegalArgumentException to the caller.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            // For a directory target, the file name comes from the URI, so a URI ending in
            // /clip.mp4 saved to a directory typically yields clip.mp4 inside it.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }
        // With overwrite off, an existing file is returned as a success without any download or
        // downloading broadcast.
        if (!overwrite && file.exists()) return file;

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String toLocalUri = file.getAbsolutePath();
            broadcastDownloading(fromUri, toLocalUri);
            // Created before the connection opens, so a cancel arriving during the transfer
            // already reaches this listener.
            progressListener = new BroadcastProgressListener(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // Rejected content types surface as an IOException, which the handler below
                    // turns into an error broadcast and a null result.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.download(connection, file, progressListener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
            // Runs on every path, including exceptions; isHeld guards the case where acquire
            // failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        // Each broadcast carries CATEGORY_DEFAULT and EXTRA_FROM_URI, so receivers can tell
        // concurrent requests apart.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcast);
    }

    private void broadcastProgress(final String fromUri, final long progressBytes, long totalBytes) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(broadcast);
    }

    private void broadcastCancelled(final String fromUri) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Sets the flags seen by a download still running on the worker thread, so it stops
        // broadcasting progress and ends as cancelled.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String toPath;

        // Runs on the worker thread for one queued intent at a time; overwrite defaults to true
        // when the extra is absent.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
        } else {
            File outFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancellation is checked only after downloadFile returns, so a cancelled request gets
            // a cancelled broadcast even when a file came back.
            if (!cancelled) {
                // A null result has already been reported by an error broadcast, so nothing more
                // is sent.
                if (outFile == null) return;
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                broadcastDownloaded(sourceUri, outFile.getAbsolutePath(), autoplay);
            } else broadcastCancelled(sourceUri);
        }
    }

    private void broadcastDownloaded(String fromUri, String toLocalUri, boolean autoplay) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toLocalUri);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel without a URI stops whatever is running; with a URI, it must be
                // non-empty and equal the current sourceUri, otherwise it is ignored.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(sourceUri);
                    stopSelf();
                }
                // A cancel is not queued as a download: onHandleIntent would report it as an error.
                return START_NOT_STICKY;
            }
        }
        // Every other intent is queued by IntentService for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action and broadcast names are private, so only this class builds or matches them.
     */
    private static final String ACTION_CANCEL =
            "net.mivorio.dev459376.app637018.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING =
            "net.mivorio.dev459376.app637018.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED =
            "net.mivorio.dev459376.app637018.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS =
            "net.mivorio.dev459376.app637018.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED =
            "net.mivorio.dev459376.app637018.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "net.mivorio.dev459376.app637018.FileDownloader.broadcast.ERROR";

    /**
     * Keys for the request extras and for the extras carried by the outgoing broadcasts.
     */
    private static final String EXTRA_FROM_URI = "net.mivorio.dev459376.app637018.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "net.mivorio.dev459376.app637018.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev459376.app637018.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev459376.app637018.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "net.mivorio.dev459376.app637018.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "net.mivorio.dev459376.app637018.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev459376.app637018.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev459376.app637018.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev459376.app637018.extra.TOTAL_BYTES";
}
