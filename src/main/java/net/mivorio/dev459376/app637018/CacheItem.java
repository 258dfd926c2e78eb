/*
 * Describes one download-cache entry: a status from a fixed set of labelled states, a completion
 * flag, a file path and an int slot that, per its comment, carries the playback position.
 * Instances are serializable, and empty() yields an entry with status NONE, an empty path, a false
 * flag and zero size.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;

import java.io.Serializable;

public final class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each status carries a string resource id, so getLabel returns the text from the given
     * context's resources rather than the enum name.
     */
    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        READY(R.string.cache_status_ready);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    /** Whether the file at path holds the whole download. */
    public boolean downloaded;
    public String path = "";
    /** The stored playback position. */
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
