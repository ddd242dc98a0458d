/*
 * Checks the cache store both through a service reached by binding and on a bare AudioCacheMap.
 * The tests cover which setters notify, what unknown uris read as, that a Parcel round trip keeps
 * every field, and how createFilePath picks names without storing them.
 */
package com.daldarel.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheStoreTest extends HostTest {

    @Test
    public void boundClientSetsAndReadsItemsAndHearsEachStatus() throws Exception {
        AudioCacheService started = start("START");
        // The binder returns the started service itself, so the calls below change its cache
        // directly.
        AudioCacheService service = ((AudioCacheBinder) started.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        service.setCallback((fromUri, status) -> heard.add(fromUri + " " + status));

        service.setItem("u", 40, CacheStatus.DOWNLOADING);
        service.setFilePath("u", "/x/u.mp3");
        service.setDownloaded("u", true);
        // Four setters run, but only setItem and setStatus notify, so two entries are heard and
        // two STATUS_CHANGE broadcasts are sent.
        service.setStatus("u", CacheStatus.READY);

        CacheItem item = service.getItem("u");
        // Still 40, because setStatus changes only the status.
        assertEquals(40, item.progress);
        assertEquals(CacheStatus.READY, service.getStatus("u"));
        assertEquals("/x/u.mp3", service.getFilePath("u"));
        assertTrue(service.isInCache("u") && service.hasItem("u"));
        assertEquals(List.of("u DOWNLOADING", "u READY"), heard);
        List<Intent> changes = sent("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("READY", changes.get(1).getStringExtra("com.daldarel.music2018.extra.STATUS"));
        assertEquals("u", changes.get(1).getStringExtra("com.daldarel.music2018.extra.FILE"));

        // None of these reads adds the unknown uri, which hasItem confirms.
        assertEquals("", service.getFilePath("unknown"));
        assertFalse(service.isInCache("unknown") || service.hasItem("unknown"));
        assertEquals(CacheStatus.NONE, service.getStatus("unknown"));
        item = service.getItem("unknown");
        assertEquals("", item.filePath);
        assertEquals(0, item.progress);
        assertEquals(CacheStatus.NONE, item.status);
        assertFalse(item.downloaded);
    }

    @Test
    public void inCacheOnlyOnceDownloaded() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("u", "/x/u.mp3");
        // setFilePath alone creates the item but leaves it not downloaded.
        assertTrue(map.hasItem("u"));
        assertFalse(map.isInCache("u"));
        assertEquals("", map.getDownloadPath("u"));
        map.setDownloaded("u", true);
        assertTrue(map.isInCache("u"));
        assertEquals("/x/u.mp3", map.getDownloadPath("u"));
    }

    @Test
    public void parcelKeepsEveryField() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("a", "/x/a.mp3");
        map.setDownloaded("a", true);
        map.setItem("b", 7, CacheStatus.ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The map goes through marshalled bytes and back, the same way the saver and loader use a
        // file.
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        assertEquals("/x/a.mp3", copy.getFilePath("a"));
        assertTrue(copy.isInCache("a"));
        // a never got a status, so it keeps the NONE of CacheItem.empty.
        assertEquals(CacheStatus.NONE, copy.getStatus("a"));
        assertEquals(7, copy.getItem("b").progress);
        assertEquals(CacheStatus.ERROR, copy.getStatus("b"));
        assertFalse(copy.isInCache("b"));
    }

    @Test
    public void createFilePathSkipsATakenName() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // The query string is not part of the last path segment, so the name is song.mp3.
        String path = map.createFilePath("http://localhost/music/song.mp3?x=1");
        assertEquals(new File(map.getCachePath(), "song.mp3").getPath(), path);
        // Nothing was stored or created, so the same path comes back.
        assertEquals(path, map.createFilePath("http://localhost/music/song.mp3"));
        // The cache folder is created here because createFilePath never creates it.
        new File(map.getCachePath()).mkdirs();
        assertTrue(new File(path).createNewFile());
        // song.mp3 now exists, so the next candidate, song_1.mp3, is returned.
        String next = map.createFilePath("http://localhost/music/song.mp3");
        assertNotEquals(path, next);
        assertFalse(new File(next).exists());
        assertFalse(map.hasItem("http://localhost/music/song.mp3"));
    }
}
