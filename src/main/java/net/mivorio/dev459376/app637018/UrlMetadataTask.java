package net.mivorio.dev459376.app637018;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads title, artist, album and year from an audio file at a URL or path. */
final class UrlMetadataTask extends MetadataTask<String> {

    UrlMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
