package com.mivorio.dev540217.app696617;

import android.os.Environment;

/** The download cache's rules. No setting changes the first two, so both stay on. */
public class CacheSettings {
    /** A cached file stays marked complete only while it exists. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Queued tracks are downloaded when a screen syncs its cache states. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** The cache lives on shared storage, so it needs that storage mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
