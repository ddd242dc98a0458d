/*
 * Runs on the main thread after FileDeleteTask and updates the service item that it was built for.
 */
package com.daldarel.music2018;

/**
 * Result of a FileDeleteTask for one item of the service: a deleted file marks the item not
 * downloaded and READY and is broadcast as DELETED, a file left in place as an ERROR.
 */
public class DeleteCallback {

    private final AudioCacheService service;
    private final String fromUri;
    private final String toPath;

    public DeleteCallback(AudioCacheService service, String fromUri, String toPath) {
        this.service = service;
        this.fromUri = fromUri;
        this.toPath = toPath;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            // downloaded is cleared before setStatus reports READY, so a listener told of READY
            // already sees isInCache false.
            service.setDownloaded(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, toPath);
        }
        else
            service.broadcastErrorMessage(toPath, "Could not delete " + toPath);
    }
}
