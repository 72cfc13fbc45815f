package com.mivorio.dev540217.app696617;

/** The download cache: entries keyed by their source URI, each with a state and a file. */
public interface PendingCacheTask {
    boolean hasItem(String key);

    /** The entry exists and its file was downloaded completely. */
    boolean isCached(String key);

    CacheItem.CacheState getStatus(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    /** The path in the cache folder where the file from sourceUri is kept. */
    String createFilePath(String sourceUri);

    /** The cache folder. */
    String getCachePath();

    void setListener(StatusListener listener);

    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.CacheState status);

    void setStatus(String key, CacheItem.CacheState status);

    void setFilePath(String key, String path);

    void setComplete(String key, boolean complete);

    CacheItem getItem(String key);
}
