package com.mivorio.dev540217.app696617;

/** Told of every status change of a cache entry. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
