package net.mivorio.dev459376.app637018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Looks up a track's metadata in the background and hands it to the listener, unless cancelled. */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
    private final MetadataListener listener;

    MetadataTask(MetadataListener listener) {
        this.listener = listener;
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
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
