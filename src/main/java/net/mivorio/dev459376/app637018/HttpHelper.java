/*
 * Fetches HTTP resources with HttpURLConnection. openConnection sets up a GET with redirects,
 * timeouts and optional headers, and rejects non-2xx answers. Callers then read the body as text
 * through fetch, check its content type, or stream it into a file through download with progress
 * and cancellation. Both fetch and download disconnect when they end.
 */
package net.mivorio.dev459376.app637018;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class HttpHelper {

    /**
     * Progress callback of download: addBytes is told the expected body length once, then
     * onProgress gets the running byte total after each chunk.
     */
    public interface ProgressListener {
        /** Returns true when the transfer is to be cancelled. */
        boolean onProgress(long progressBytes);

        void addBytes(long num);
    }

    private HttpHelper() {
    }

    public static String fetch(String url) throws IOException {
        // Allows 30 s to connect and 60 s between reads, and sends no Accept or User-Agent header.
        HttpURLConnection connection = openConnection(url, null, null, 30000, 60000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8, whatever charset the response declares.
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Connects with a GET, following redirects; throws an IOException on an answer outside 2xx. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request and, with redirects followed, returns the final
        // answer's status.
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) {
            // The caller never receives this connection, so it is released here before throwing.
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        // Only the media type before any parameters counts: "Text/HTML; charset=utf-8" becomes
        // "text/html", so the collection must hold lowercase types.
        int end = contentType.indexOf(';');
        String mimeType = (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.US);
        return unacceptableMimeTypes.contains(mimeType);
    }

    /**
     * Copies the body into the file. A cancelled or failed transfer deletes the partial file, which
     * would otherwise be taken for a finished download by a later call that does not overwrite.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // A missing length, which getContentLength reports as -1, is passed on as 0.
            if (listener != null) listener.addBytes(Math.max(0, connection.getContentLength()));
            byte[] buffer = new byte[8192];
            long progress = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progress += count;
                // Returning here leaves complete false, so the finally block deletes the partial
                // file; the method returns normally, without an exception.
                if (listener != null && listener.onProgress(progress)) return;
            }
            complete = true;
        } finally {
            connection.disconnect();
            // Runs after try-with-resources has closed both streams, and also when a read or write
            // threw.
            if (!complete) file.delete();
        }
    }
}
