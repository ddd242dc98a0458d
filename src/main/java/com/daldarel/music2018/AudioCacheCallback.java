/*
 * Receives each status that setItem or setStatus writes, even when it equals the old one.
 */
package com.daldarel.music2018;

/**
 * Told of each status set in an AudioCacheStore.
 */
public interface AudioCacheCallback {
    void onStatusChanged(String fromUri, CacheStatus status);
}
