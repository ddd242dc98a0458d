/*
 * Hands a bound client the AudioCacheService itself, so the client calls its methods directly in
 * the same process.
 */
package com.daldarel.music2018;

import android.os.Binder;

/**
 * Binder a client gets from AudioCacheService.onBind.
 */
public class AudioCacheBinder extends Binder {

    private final AudioCacheService service;

    public AudioCacheBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
