/*
 * Holds the download cache's state per episode URI: size, path, status and whether the download
 * finished. Each entry is a CacheItem. Setters create the entry on demand through obtain, while
 * getters use find and fall back to defaults without adding entries. Status changes go to the one
 * registered listener. Only the entry map is parcelled, so a map rebuilt from a parcel or loaded
 * by AudioCacheLoader starts with no listener. AudioCacheSaver writes the same entry map to a
 * file.
 */
package net.mivorio.dev459376.app637018;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;

/** The download cache's entries by episode URI; parcelled to and from its saver and loader. */
public final class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * One shared instance; anything set on it is seen by every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            // Reads back the HashMap that writeToParcel wrote with writeSerializable.
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Package-visible so AudioCacheSaver can serialize the bare map.
     */
    final HashMap<String, CacheItem> items;
    /**
     * Not parcelled or saved, so it must be set again on each rebuilt map.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * Adds a fresh CacheItem the first time a key is written, so each setter works on an unseen
     * URI.
     */
    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private synchronized CacheItem find(String key) {
        return items.get(key);
    }

    @Override
    public String getCacheFolder() {
        // Cached files go into a folder named after the package inside the public Podcasts
        // directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "net.mivorio.dev459376.app637018").getAbsolutePath();
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        // A lookup never adds an entry; unknown keys get the shared empty item.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setSize(String key, int size) {
        obtain(key).size = size;
    }

    @Override
    public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus newState) {
        // The size is stored before the status, so a listener told of the new status already finds
        // the new size.
        setSize(key, size);
        setStatus(key, newState);
    }

    @Override
    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    @Override
    public void setStatus(String key, CacheItem.CacheStatus newState) {
        CacheItem item = obtain(key);
        // Setting the same status again does not notify the listener.
        if (item.status != newState) {
            item.status = newState;
            // The listener is read once, so a concurrent setListener(null) cannot null it between
            // the check and the call.
            CacheListener l = listener;
            if (l != null) l.onStatusChanged(key, newState);
        }
    }

    @Override
    public void setComplete(String key, boolean isComplete) {
        obtain(key).downloaded = isComplete;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean contains(String key) {
        // True for any entry ever written, even one that is not downloaded.
        return find(key) != null;
    }

    @Override
    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    @Override
    public int getSize(String key) {
        CacheItem item = find(key);
        // -1 marks a URI with no entry.
        return item != null ? item.size : -1;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = find(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public String getPath(String key) {
        CacheItem item = find(key);
        return item != null ? item.path : "";
    }

    @Override
    public String getDisplayName(String key) {
        return URLUtil.guessFileName(key, null, null);
    }

    /** The file in the cache folder for a URI; the hash keeps equal file names of other URIs apart. */
    @Override
    public String createPath(String uri) {
        // For a URI whose hashCode is 0x1a2b and whose guessed name is show.mp3, the path ends in
        // 1a2b_show.mp3.
        return new File(getCacheFolder(), Integer.toHexString(uri.hashCode()) + "_" + getDisplayName(uri))
                .getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Locked like obtain and find, so the map is not written to the parcel while one of them
        // is running.
        dest.writeSerializable(items);
    }
}
