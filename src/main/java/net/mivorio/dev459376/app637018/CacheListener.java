/*
 * Receives the new status of the cache entry for a URI; a CacheStore takes one through
 * setListener.
 */
package net.mivorio.dev459376.app637018;

public interface CacheListener {

    void onStatusChanged(String uri, CacheItem.CacheStatus newState);
}
