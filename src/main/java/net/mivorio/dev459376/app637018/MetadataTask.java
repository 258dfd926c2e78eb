/*
 * Reads the title, artist, album and year tags through a MediaMetadataRetriever on a worker thread
 * and delivers them to a MetadataListener on the main thread. Subclasses point the retriever at
 * their source through setSource, and doInBackground then reads the tags with readTags. readTags
 * is static and package-visible, so it works on any retriever that has already been given a
 * source.
 */
package net.mivorio.dev459376.app637018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Looks up a track's metadata in the background and hands it to the listener, unless cancelled. */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
    private final MetadataListener listener;

    MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the file to read; StreamMetadataTask reads no file and overrides doInBackground. */
    void setSource(MediaMetadataRetriever retriever, Params source) throws IOException {
    }

    @Override
    protected StreamMetadata doInBackground(Params... sources) {
        // A fresh retriever is made for each run, and the finally block releases it whether
        // reading succeeded or not.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is read. With no parameters, sources[0] throws
            // ArrayIndexOutOfBoundsException, which the catch turns into StreamMetadata.none().
            setSource(retriever, sources[0]);
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // Any setup or read failure yields the empty result instead of an exception, so the
            // listener is still called.
            return StreamMetadata.none();
        } finally {
            try {
                // A failing release is only logged; the result already chosen is still returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadata(metadata);
    }

    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        StreamMetadata metadata = new StreamMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for an absent tag. Turning it into an empty string keeps
        // every field that readTags fills non-null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
