/*
 * Cache files store these names, so renaming a constant makes older files fail to load.
 */
package com.daldarel.music2018;

/**
 * State of a cached item. Broadcasts carry the constant's name.
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
