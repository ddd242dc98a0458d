/*
 * Set as the callback of the service's cache, it turns every setItem or setStatus call first into
 * a broadcast and then into a client call.
 */
package com.daldarel.music2018;

/**
 * Broadcasts each status change of the service's cache and passes it on to the callback that a
 * bound client set on the service.
 */
public class CacheStoreListener implements AudioCacheCallback {

    final AudioCacheService service;

    public CacheStoreListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        service.broadcastStatusChange(fromUri, status);
        // A client callback is optional; without one, only the broadcast happens.
        if (service.callback != null)
            service.callback.onStatusChanged(fromUri, status);
    }
}
