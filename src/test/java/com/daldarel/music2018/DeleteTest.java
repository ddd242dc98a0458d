/*
 * Checks deleting one cached item: a real file is removed, and only that item turns not downloaded
 * and READY. A missing file or an unknown uri is handled without a DELETED or ERROR broadcast.
 */
package com.daldarel.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

public class DeleteTest extends HostTest {

    private AudioCacheService service;

    @Before
    public void cacheTwoFiles() throws Exception {
        service = start("START");
        // createNewFile needs the cache folder to exist.
        new File(service.getCachePath()).mkdirs();
        for (String uri : new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3"}) {
            // The paths are a.mp3 and b.mp3 in the cache folder, or numbered variants if those
            // files already exist.
            String path = service.createFilePath(uri);
            assertTrue(new File(path).createNewFile());
            service.setFilePath(uri, path);
            service.setDownloaded(uri, true);
        }
    }

    @Test
    public void deleteRemovesTheFileOfOneItem() throws Exception {
        String path = service.getFilePath("http://localhost/a.mp3");
        start("DELETE", "FROM_URI", "http://localhost/a.mp3");
        // The delete runs in the background, so the test waits for its broadcast.
        waitFor(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());

        Intent deleted = sent("AudioCache.broadcast.DELETED").get(0);
        assertEquals("http://localhost/a.mp3", deleted.getStringExtra("com.daldarel.music2018.extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra("com.daldarel.music2018.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache("http://localhost/a.mp3"));
        assertEquals(CacheStatus.READY, service.getStatus("http://localhost/a.mp3"));
        assertTrue(service.isInCache("http://localhost/b.mp3"));
        assertTrue(new File(service.getFilePath("http://localhost/b.mp3")).exists());
    }

    @Test
    public void fileAlreadyGoneOrUnknownUri() {
        assertTrue(new File(service.getFilePath("http://localhost/b.mp3")).delete());
        // deleteItem is expected to report true and clear downloaded even though the file is
        // already gone.
        assertTrue(service.deleteItem("http://localhost/b.mp3"));
        assertFalse(service.isInCache("http://localhost/b.mp3"));

        // An unknown uri has no item to delete, so the result is false.
        assertFalse(service.deleteItem("http://localhost/unknown.mp3"));
        assertTrue(sent("AudioCache.broadcast.DELETED").isEmpty());
        assertTrue(sent("AudioCache.broadcast.ERROR").isEmpty());
    }
}
