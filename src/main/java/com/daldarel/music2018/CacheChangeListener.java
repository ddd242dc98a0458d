package com.daldarel.music2018;

/**
 * Listener of a loaded cache: acts as CacheStoreListener for the loader receiver's service.
 */
public class CacheChangeListener extends CacheStoreListener {

    public CacheChangeListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
