/*
 * Keeps a store of audio items addressed by their source uri and coordinates three helper services
 * through intents: a saver and a loader that persist the store to a named file, and a downloader
 * that fetches item files. Commands arrive as start intents or through a binder wrapping the
 * service, and are forwarded to the store. Three nested receivers listen for the helpers' result
 * broadcasts, update the store and the service's saving and loading state, and re-announce the
 * results as the service's own broadcasts. Switching to another cache file happens in order: the
 * current file is saved first, and the pending file is loaded only after the saver reports back.
 * After onDestroy the store reference is null, and every delegating method then does nothing or
 * returns a neutral default.
 */
package com.daldarel.music2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that keeps a cache of audio files.
 * 
 * It loads and saves the cache, reflects the state of the cached items
 * and downloads and deletes the files of the items.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * File the current cache was loaded from
     */
    String cacheFile = "";

    /**
     * File to load as soon as saving the current cache is done
     */
    String pendingFile = "";
    
    final private Handler handler = new Handler();

    /**
     * The working store. onCreate replaces it when it is null or the shared EMPTY instance, a
     * LOADED broadcast swaps in the map read from disk, and onDestroy sets it to null, which is
     * why the delegating methods check for null.
     */
    AudioCacheStore cache = new AudioCacheMap();
    
    /**
     * Each receiver is created and registered in onCreate and unregistered and cleared in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * Set true when a save or load is started, and reset to false when the matching receiver sees
     * a result, as well as on create and destroy.
     */
    boolean saving;
    boolean loading;

    /**
     * Name of the file whose save or load is in flight, or "" when none. saveCache and loadCache
     * skip a request for that same file, and the receivers drop result broadcasts whose file name
     * does not match.
     */
    String savingFile;
    String loadingFile;
    AudioCacheCallback callback;
    
    /**
     * Each bind creates a new binder around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // The field initializer already gives a fresh map, so this replacement matters only if
        // cache was cleared or holds the EMPTY instance; the listener is then built around this
        // service.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setCallback(new CacheStoreListener(this));
        
        // The receivers are registered here, before any save, load or download can be started by
        // this instance, and each filter accepts only its helper's own actions with the default
        // category.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.daldarel.music2018.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.daldarel.music2018.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.daldarel.music2018.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.daldarel.music2018.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }
        
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.daldarel.music2018.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.daldarel.music2018.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.daldarel.music2018.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // Resetting the state means a fresh instance starts with no save or load in
                // flight, so the first saveCache or loadCache for any non-empty file name is never
                // skipped.
                saving = false;
                savingFile = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.daldarel.music2018.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.daldarel.music2018.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.daldarel.music2018.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) on, the receiver is registered with RECEIVER_NOT_EXPORTED so only
     * broadcasts from this app reach it; earlier versions have no such flag and use the plain
     * overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before cache becomes null, because FileDownloaderReceiver
        // reads service.cache without a null check.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // The save is requested while cache is still set, since saveCache does nothing once cache
        // is null; with no cache file loaded, cacheFile is empty and saveCache returns at once.
        saveCache(cacheFile);
        if (cache != null)
            cache.setCallback(null);
        cache = null;
    }//onDestroy()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted but do nothing here, SAVE_CACHE and LOAD_CACHE fall back
        // to the default file name when FILENAME is missing or empty, DOWNLOAD and DELETE take the
        // uri from FROM_URI, and any other action is ignored.
        String action = intent.getAction();
        if (!action.equals("com.daldarel.music2018.AudioCache.action.START")) {
            if (action.equals("com.daldarel.music2018.AudioCache.action.SAVE_CACHE")) {
                String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
                // Example: a SAVE_CACHE intent without FILENAME saves to
                // "com.daldarel.music2018_cache.dat", while one with FILENAME "b.dat" saves to
                // "b.dat".
                saveCache(file == null || file.length() == 0 ? "com.daldarel.music2018_cache.dat" : file);
            }
            else if (action.equals("com.daldarel.music2018.AudioCache.action.LOAD_CACHE")) {
                String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
                loadCache(file == null || file.length() == 0 ? "com.daldarel.music2018_cache.dat" : file);
            }
            else if (!action.equals("com.daldarel.music2018.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.daldarel.music2018.AudioCache.action.DOWNLOAD")) {
                    // OVERWRITE and AUTOPLAY default to false when the extras are absent, and the
                    // boolean result of download is not passed back to the sender.
                    download(intent.getStringExtra("com.daldarel.music2018.extra.FROM_URI"),
                            intent.getBooleanExtra("com.daldarel.music2018.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.daldarel.music2018.extra.AUTOPLAY", false));
                }
                else if (action.equals("com.daldarel.music2018.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.daldarel.music2018.extra.FROM_URI"));
                }
            }
        }
        // If its process is killed, Android does not restart the service unless further start
        // commands are pending.
        return START_NOT_STICKY;
    }
    
    /**
     * Sends the current map to the saver service together with the target file name. The cast
     * requires cache to be an AudioCacheMap. A request for a file whose save is still in flight is
     * skipped: calling saveCache("a") twice before the saver reports back starts one save.
     */
    private void saveCache(String file) {
        if (file == null || file.length() <= 0) 
            return;
        if (cache != null && !file.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            saveIntent.putExtra("com.daldarel.music2018.extra.AUDIO_CACHE", 
                    (AudioCacheMap) cache);
            saveIntent.putExtra("com.daldarel.music2018.extra.FILENAME", file);
            saving = true;
            savingFile = file;
            startService(saveIntent);
        }
    }
    
    /**
     * Asks the loader service to read the file; the result arrives at AudioCacheLoaderReceiver,
     * which replaces the map. Nothing starts when cache is null, so no load happens after
     * onDestroy, and a repeat for the file already loading is skipped. Starting the pending file
     * clears pendingFile, so a later save result does not start it again.
     */
    final void loadCache(String file) {
        if (file == null || file.length() <= 0) 
            return;
        if (cache != null && !file.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.daldarel.music2018.extra.FILENAME", file);
            loading = true;
            loadingFile = file;
            startService(loadIntent);
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }
    
    @Override
    public final void setCallback(AudioCacheCallback cb) {
        callback = cb;
    }
    
    /**
     * The delegating methods below forward to the current map; while cache is null, setters do
     * nothing and getters return "", false, CacheStatus.NONE or CacheItem.empty().
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }
    
    @Override
    public final void setItem(String fromUri, int progress, CacheStatus status) {
        if (cache != null)
            cache.setItem(fromUri, progress, status);
    }
    
    @Override
    public final void setFilePath(String fromUri, String toPath) {
        if (cache != null)
            cache.setFilePath(fromUri, toPath);
    }
    
    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(fromUri, downloaded);
        
    }
    
    /**
     * The result is "" when there is no map, so callers should check its length before building a
     * File from it, as deleteItem does.
     */
    @Override
    public final String getFilePath(String fromUri) {
        String filePath = "";
        if (cache != null)
            filePath = cache.getFilePath(fromUri);
        return filePath;
    }
    
    @Override
    public final String getDownloadPath(String fromUri) {
        String toPath = "";
        if (cache != null)
            toPath = cache.getDownloadPath(fromUri);
        return toPath;
    }
    
    @Override
    public final String getCachePath() {
        String path = "";
        if (cache != null)
            path = cache.getCachePath();
        return path;
    }
    
    @Override
    public final boolean isInCache(String fromUri) {
        boolean inCache = false;
        if (cache != null)
            inCache = cache.isInCache(fromUri);
        return inCache;
    }
    
    @Override
    public final boolean hasItem(String fromUri) {
        boolean hasItem = false;
        if (cache != null)
            hasItem = cache.hasItem(fromUri);
        return hasItem;
    }
    
    @Override
    public final CacheStatus getStatus(String fromUri) {
        CacheStatus status = CacheStatus.NONE;
        if (cache != null)
            status = cache.getStatus(fromUri);
        return status;
    }
    
    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
        
    }
    
    /**
     * Get an item from the cache
     * 
     * @return CacheItem.empty() if there is no cache
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public final String createFilePath(String fromUri) {
        String filePath = "";
        if (cache != null)
            filePath = cache.createFilePath(fromUri);
        return filePath;
    }
    
    /**
     * Loads the cache from the given file. If a cache from another file
     * is in use, that one is saved first and the new one is loaded
     * when saving is done.
     */
    public final void playOrLoad(String file) {
        // Example: with cacheFile "a.dat", playOrLoad("b.dat") records b.dat as pending and saves
        // a.dat. When the saver reports SAVED, CANCELLED or ERROR for a.dat, its receiver loads
        // b.dat, and LOADED then sets cacheFile to b.dat. With no cache loaded yet, the file is
        // loaded at once.
        if (file == null || file.length() <= 0)
            return;
        if (cacheFile == null || cacheFile.length() == 0) {
            // no cache loaded yet
            loadCache(file);
        }
        else {
            // Asking for the file already in use drops any pending switch: a request for c.dat
            // followed by one for a.dat leaves a.dat in place once the save reports back.
            if (!file.equals(cacheFile)) {
                // wait with loading new cache after all old changes are saved to disk (no overlap please)
                pendingFile = file;
                // If a save of the current file is already in flight, saveCache skips this one,
                // and the new pendingFile is loaded when that earlier save reports back.
                saveCache(cacheFile);
            }
            else
                pendingFile = "";
        }
    }

    /**
     * Starts downloading the file of the given uri into the cache directory.
     * If the file is already in the cache and overwrite is not set,
     * an ALREADY_IN_CACHE broadcast is sent instead.
     *
     * @param fromUri  the uri to be downloaded
     * @param overwrite download even if the file is already in the cache
     * @param autoplay passed on to the broadcasts, play after download
     * @return true if the file is in the cache or the download was started
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns false without any broadcast when there is no map or no uri, and further down
        // when there is no network.
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // A cached item counts only if its file still exists on disk; otherwise the method falls
        // through and the item is downloaded again.
        if (!overwrite && cache.isInCache(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                cache.setStatus(fromUri, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.daldarel.music2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.daldarel.music2018.extra.FROM_URI", fromUri);
                intent.putExtra("com.daldarel.music2018.extra.TO_PATH", toPath);
                intent.putExtra("com.daldarel.music2018.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // The network check comes after the cache check, so an item already on disk is still
        // served without a network.
        if (!NetworkUtils.isNetworkAvailable())
            return false;
        // QUEUED is set before the downloader starts. It becomes DOWNLOADING only when the
        // downloader's DOWNLOADING broadcast reaches FileDownloaderReceiver, and cancelDownload
        // acts only in that state.
        cache.setStatus(fromUri, CacheStatus.QUEUED);
        File cacheDir = new File(cache.getCachePath());
        // The result of mkdirs is not checked; it is false both on failure and when the directory
        // already exists.
        cacheDir.mkdirs();
        // Only create a path and add it, don't create a file.
        String filePath = cache.createFilePath(fromUri);
        // The path is stored in the map before the downloader starts, and the TO_PATH sent below
        // is read back from the map rather than taken from filePath.
        cache.setFilePath(fromUri, filePath);
        
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.daldarel.music2018.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.daldarel.music2018.extra.TO_PATH", cache.getFilePath(fromUri));
        // The downloader is asked for audio content and told that text/html responses are
        // unacceptable. The overwrite argument only decides whether the cache check above is
        // skipped, because the downloader always receives OVERWRITE false.
        downloadIntent.putExtra("com.daldarel.music2018.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.daldarel.music2018.extra.AUTOPLAY", autoplay);
        downloadIntent.putExtra("com.daldarel.music2018.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.daldarel.music2018.extra.UNACCEPTABLE_MIME_TYPES", 
                unacceptableMimeTypes);
        startService(downloadIntent);
        return true;
    }
    
    /**
     * Cancels the download of the given uri if it is downloading.
     * 
     * @param fromUri
     */
    public final void cancelDownload(String fromUri) {
        // Only a download whose status is DOWNLOADING gets a CANCEL intent; QUEUED and every other
        // status return without effect. CANCELLED is set later by FileDownloaderReceiver when the
        // downloader confirms.
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return; 
        CacheStatus status = cache.getStatus(fromUri);
        if (status == CacheStatus.QUEUED) {
            // a queued download is not cancelled
            return;
        }
        if (status != CacheStatus.DOWNLOADING) {
            // nothing to cancel
            return;
        }  
        Intent intent = new Intent(this, FileDownloader.class);
        intent.setAction("com.daldarel.music2018.FileDownloader.action.CANCEL");
        intent.putExtra("com.daldarel.music2018.extra.FROM_URI", fromUri);
        startService(intent);
    }
    
    /**
     * Deletes the downloaded file of the given uri in a background task.
     * If the file is gone already the item is marked as not downloaded.
     * 
     * @param fromUri
     * @return false if the item could not be handled
     */
    public final boolean deleteItem(String fromUri) {
        // Returns false when there is no map, no uri or no cache entry for it, and true otherwise,
        // even though the delete itself may not have run yet.
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false; 
        if (!cache.isInCache(fromUri))
            return false;
        String toPath = cache.getFilePath(fromUri);
        // An entry without a path has no file to delete, so it counts as handled.
        if (toPath == null || toPath.length() <= 0)
            // nothing to be deleted
            return true;
        File audioFile = new File(toPath);
        // The delete runs as a FileDeleteTask, and this method leaves the item unchanged in this
        // branch; the DeleteCallback gets the service, uri and path to act on the result.
        if (audioFile.exists()) {
            DeleteCallback deleteCallback = 
                    new DeleteCallback(this, fromUri, toPath);
            FileDeleteTask task = new FileDeleteTask(deleteCallback);
            task.execute(toPath);
        }
        else {
            // file is gone, mark the item as not downloaded
            cache.setDownloaded(fromUri, false);
            // A missing file is treated as already deleted: the entry is kept but marked not
            // downloaded and READY, and no DELETED broadcast is sent.
            cache.setStatus(fromUri, CacheStatus.READY);
        }
        return true;
    }
    
    /*
     * The following are broadcasts
     */
    
    final void broadcastDownloading(String fromUri, String toPath) {
        // The broadcast helpers below send implicit intents with the default category to any
        // matching receiver. CANCELLED, LOADED and SAVED carry the name in FILENAME, while
        // STATUS_CHANGE and ERROR use FILE.
        Intent intent = new Intent();
        intent.setAction("com.daldarel.music2018.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldarel.music2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.daldarel.music2018.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.daldarel.music2018.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldarel.music2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.daldarel.music2018.extra.TO_PATH", toPath);
        intent.putExtra("com.daldarel.music2018.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.daldarel.music2018.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldarel.music2018.extra.FILENAME", file);
        sendBroadcast(intent);
    }
    
    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.daldarel.music2018.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldarel.music2018.extra.FILENAME", file);
        sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.daldarel.music2018.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldarel.music2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.daldarel.music2018.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    
    final void broadcastStatusChange(String file, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.daldarel.music2018.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so receivers can turn it back with
        // CacheStatus.valueOf; status must not be null.
        intent.putExtra("com.daldarel.music2018.extra.STATUS", status.name());
        intent.putExtra("com.daldarel.music2018.extra.FILE", file);
        sendBroadcast(intent);
    }
    
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.daldarel.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // ERROR broadcasts come in three forms: this one with FILE "", one that also has an
        // ERROR_MESSAGE extra, and one with only FILE, so receivers must handle a missing
        // ERROR_MESSAGE.
        intent.putExtra("com.daldarel.music2018.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Error broadcast with an error message
     * @param errorMessage
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.daldarel.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldarel.music2018.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.daldarel.music2018.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.daldarel.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldarel.music2018.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.daldarel.music2018.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldarel.music2018.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * Listens for the saver's results. For each outcome it ignores broadcasts whose file is not
     * the one being saved, re-announces the outcome, clears the saving state and then loads any
     * pending file, so a cache switch goes ahead even when the save was cancelled or failed.
     */
    static class AudioCacheSaverReceiver extends BroadcastReceiver {

        AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        final AudioCacheService service;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.daldarel.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
                // A null or mismatched name belongs to a save no longer tracked: after
                // saveCache("a") and then saveCache("b"), savingFile is "b", so a result for "a"
                // is dropped.
                if (file == null || !file.equals(service.savingFile))
                    return;
                service.broadcastSaved(file);
                service.saving = false;
                service.savingFile = "";
                // The pending load starts only after the saver reports back, so loading the new
                // cache never overlaps saving the old one.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
            else if ("com.daldarel.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
                if (file == null || !file.equals(service.savingFile))
                    return;
                service.broadcastCancelled(file);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
            else if ("com.daldarel.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
                if (file == null || !file.equals(service.savingFile))
                    return;
                // ERROR is re-announced through broadcastError, so the outgoing ERROR carries FILE
                // "" rather than the name of the file that failed.
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }//onReceive
    }//AudioCacheSaverReceiver

    /**
     * Listens for the loader's results for the file in loadingFile. Only LOADED changes the cache,
     * taking the map from the AUDIO_CACHE extra as the working store and the file as cacheFile.
     * CANCELLED and ERROR keep the previous map and cacheFile and only clear the loading state.
     */
    static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        final AudioCacheService service;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.daldarel.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
                if (file == null || !file.equals(service.loadingFile))
                    return;
                service.cacheFile = file;
                // The loaded map replaces the old one outright, so changes in the old map that
                // were not saved first, as playOrLoad arranges, are dropped with it.
                service.cache = (AudioCacheMap) intent.getParcelableExtra(
                        "com.daldarel.music2018.extra.AUDIO_CACHE");
                if (file.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }
                // The listener is attached to the new map before LOADED goes out, as onCreate does
                // for the initial map.
                service.cache.setCallback(new CacheStoreListener(service));
                service.broadcastLoaded(file);
                service.loading = false;
                service.loadingFile = "";
            }
            else if ("com.daldarel.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
                if (file == null || !file.equals(service.loadingFile))
                    return;
                service.broadcastCancelled(file);
                service.loading = false;
                service.loadingFile = "";
            }
            else if ("com.daldarel.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
                if (file == null || !file.equals(service.loadingFile))
                    return;
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }//onReceive
    }// AudioCacheLoaderReceiver

    /**
     * Mirrors the downloader's progress into the map for uris that have an entry and re-announces
     * it; broadcasts with an empty or unknown uri are ignored. It reads service.cache without a
     * null check, relying on onDestroy to unregister it before the map is dropped.
     */
    static class FileDownloaderReceiver extends BroadcastReceiver {

        FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        final AudioCacheService service;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.daldarel.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.daldarel.music2018.extra.FROM_URI");
                // Only here does an item move from QUEUED to DOWNLOADING, the one state
                // cancelDownload acts on.
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.daldarel.music2018.extra.TO_PATH");
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
            // A plain if rather than else if, but an intent has one action, so at most one branch
            // runs.
            if ("com.daldarel.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.daldarel.music2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.daldarel.music2018.extra.TO_PATH");
                    // The item is marked downloaded with status DOWNLOADED, and AUTOPLAY from the
                    // downloader's broadcast is passed on for listeners that play after download.
                    service.cache.setDownloaded(fromUri, true);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.daldarel.music2018.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            }
            else if ("com.daldarel.music2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.daldarel.music2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    // CANCELLED only changes the status; no AudioCache broadcast is sent for it.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            }
            else if ("com.daldarel.music2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.daldarel.music2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.daldarel.music2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        service.broadcastFileError(errorMessage);
                    else
                        service.broadcastError();
                }
            }
        }//onReceive
    }//FileDownloaderReceiver
}
