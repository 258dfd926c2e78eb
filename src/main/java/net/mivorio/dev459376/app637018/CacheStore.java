package net.mivorio.dev459376.app637018;

/**
 * The download cache, keyed by episode URI. The size slot of an entry holds the stored playback
 * position.
 */
public interface CacheStore {

    String getCacheFolder();

    CacheItem getItem(String key);

    void setSize(String key, int size);

    void setSizeAndStatus(String key, int size, CacheItem.CacheStatus newState);

    void setPath(String key, String path);

    void setStatus(String key, CacheItem.CacheStatus newState);

    void setComplete(String key, boolean isComplete);

    void setListener(CacheListener listener);

    boolean contains(String key);

    boolean isCached(String key);

    int getSize(String key);

    CacheItem.CacheStatus getStatus(String key);

    String getPath(String key);

    String getDisplayName(String key);

    String createPath(String uri);
}
