/*
 * Declares the cache operations that AudioCacheMap implements and that the tests also call on
 * AudioCacheService; each setter takes the uri of the item it creates or changes.
 */
package com.daldarel.music2018;

/**
 * The cached items by uri.
 */
public interface AudioCacheStore {
    void setCallback(AudioCacheCallback cb);
    void setProgress(String fromUri, int progress);
    void setItem(String fromUri, int progress, CacheStatus status);
    void setFilePath(String fromUri, String toPath);
    void setDownloaded(String fromUri, boolean downloaded);
    String getFilePath(String fromUri);
    String getDownloadPath(String fromUri);
    String getCachePath();
    boolean isInCache(String fromUri);
    boolean hasItem(String fromUri);
    CacheStatus getStatus(String fromUri);
    void setStatus(String fromUri, CacheStatus status);
    CacheItem getItem(String fromUri);
    /**
     * Returns a free path without recording it; it is stored only by a separate setFilePath call.
     */
    String createFilePath(String fromUri);
}
