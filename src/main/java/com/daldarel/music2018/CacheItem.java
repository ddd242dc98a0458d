/*
 * Holds one uri's mutable record; AudioCacheMap changes the package-private fields in place and
 * writes them to a Parcel.
 */
package com.daldarel.music2018;

/**
 * File path, progress, status and downloaded flag of one uri in the cache.
 */
public class CacheItem {

    String filePath;
    int progress;
    CacheStatus status;
    boolean downloaded;

    CacheItem(String filePath, int progress, CacheStatus status, boolean downloaded) {
        this.filePath = filePath;
        this.progress = progress;
        this.status = status;
        this.downloaded = downloaded;
    }

    /**
     * @return an item with no path, no progress, status NONE and not downloaded
     */
    public static CacheItem empty() {
        // Each call returns a new object, so no two uris share one empty item.
        return new CacheItem("", 0, CacheStatus.NONE, false);
    }
}
