package net.mivorio.dev459376.app637018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads title, artist, album and year from an audio file among the assets. */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        // The retriever needs the descriptor only during setDataSource
        try (AssetFileDescriptor source = file) {
            retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
        }
    }
}
