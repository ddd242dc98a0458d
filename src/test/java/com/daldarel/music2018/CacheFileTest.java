/*
 * Exercises saving and loading the service's cache through SAVE_CACHE and LOAD_CACHE requests.
 * Broadcasts are counted per file name to tell when a background save or load has finished.
 */
package com.daldarel.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;

import java.io.FileOutputStream;

public class CacheFileTest extends HostTest {

    /**
     * Counts sent broadcasts of the action whose FILENAME matches, so repeated loads of one file
     * can be told apart.
     */
    private int heard(String action, String file) {
        int count = 0;
        for (Intent intent : sent(action))
            if (file.equals(intent.getStringExtra("com.daldarel.music2018.extra.FILENAME")))
                count++;
        return count;
    }

    @Test
    public void savedCacheLoadsBackIntoAFreshService() throws Exception {
        AudioCacheService service = start("START");
        service.setFilePath("a", "/x/a.mp3");
        service.setDownloaded("a", true);
        service.setItem("a", 100, CacheStatus.DOWNLOADED);
        service.setItem("b", 30, CacheStatus.ERROR);
        // An empty FILENAME is expected to save under com.daldarel.music2018_cache.dat, the name
        // loaded below.
        start("SAVE_CACHE", "FILENAME", "");
        waitFor(() -> heard("AudioCache.broadcast.SAVED", "com.daldarel.music2018_cache.dat") == 1);
        destroy(AudioCacheService.class);

        service = start("LOAD_CACHE", "FILENAME", "com.daldarel.music2018_cache.dat");
        waitFor(() -> heard("AudioCache.broadcast.LOADED", "com.daldarel.music2018_cache.dat") == 1);
        CacheItem a = service.getItem("a");
        assertEquals("/x/a.mp3 100 DOWNLOADED true", a.filePath + " " + a.progress + " " + a.status + " " + a.downloaded);
        CacheItem b = service.getItem("b");
        // b never got a path, so its filePath is the empty string from CacheItem.empty and prints
        // as nothing before the space.
        assertEquals(" 30 ERROR false", b.filePath + " " + b.progress + " " + b.status + " " + b.downloaded);
    }

    @Test
    public void playOrLoadSavesTheLoadedFileFirst() throws Exception {
        AudioCacheService service = start("LOAD_CACHE", "FILENAME", "a.dat");
        waitFor(() -> heard("AudioCache.broadcast.LOADED", "a.dat") == 1);
        service.setStatus("in a", CacheStatus.READY);
        // Switching files is expected to save a.dat once before b.dat loads, and the item set
        // while a.dat was loaded reads NONE in b.dat's map.
        service.playOrLoad("b.dat");
        waitFor(() -> heard("AudioCache.broadcast.LOADED", "b.dat") == 1);
        assertEquals(1, heard("AudioCache.broadcast.SAVED", "a.dat"));
        assertEquals(CacheStatus.NONE, service.getStatus("in a"));

        service.playOrLoad("a.dat");
        // Going back to a.dat restores the READY status that the previous switch saved.
        waitFor(() -> service.cacheFile.equals("a.dat"));
        assertEquals(CacheStatus.READY, service.getStatus("in a"));
    }

    @Test
    public void destroyingTheServiceSavesTheLoadedFile() throws Exception {
        AudioCacheService service = start("LOAD_CACHE", "FILENAME", "a.dat");
        waitFor(() -> heard("AudioCache.broadcast.LOADED", "a.dat") == 1);
        service.setStatus("u", CacheStatus.READY);
        destroy(AudioCacheService.class);
        // Destroying the service saves its loaded file, so the READY set on u survives into the
        // next load.
        waitFor(() -> heard("AudioCacheSaver.broadcast.SAVED", "a.dat") == 1);

        service = start("LOAD_CACHE", "FILENAME", "a.dat");
        // The count is 2 because the first LOAD_CACHE of a.dat was also heard.
        waitFor(() -> heard("AudioCache.broadcast.LOADED", "a.dat") == 2);
        assertEquals(CacheStatus.READY, service.getStatus("u"));
    }

    @Test
    public void corruptFileGivesAnErrorAndKeepsTheOldMap() throws Exception {
        AudioCacheService service = start("START");
        service.setStatus("u", CacheStatus.READY);
        // a status that no CacheStatus constant is named
        Parcel parcel = Parcel.obtain();
        // Same layout as writeToParcel: count, uri, path, progress, status name, downloaded flag.
        parcel.writeInt(1);
        parcel.writeString("u");
        parcel.writeString("");
        parcel.writeInt(0);
        parcel.writeString("PLAYING");
        parcel.writeInt(0);
        FileOutputStream out = app.openFileOutput("bad.dat", 0);
        out.write(parcel.marshall());
        out.close();
        start("LOAD_CACHE", "FILENAME", "bad.dat");
        waitFor(() -> !sent("AudioCache.broadcast.ERROR").isEmpty());
        // The failed load leaves the service with the map it had before.
        assertEquals(CacheStatus.READY, service.getStatus("u"));
        assertTrue(sent("AudioCache.broadcast.LOADED").isEmpty());
    }
}
