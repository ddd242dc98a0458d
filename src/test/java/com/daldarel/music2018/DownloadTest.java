/*
 * Runs downloads against a local HTTP server whose handler picks the response from the path.
 * missing.mp3 gets a 404, .html names get an HTML type, slow.mp3 gets a body held on a latch, and
 * any other name gets a small audio body. A callback on the started service records each status,
 * so the tests can check order, the Accept header sent and what ends up on disk.
 */
package com.daldarel.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class DownloadTest extends HostTest {

    private HttpServer server;
    /**
     * Holds the slow.mp3 response after its first bytes until the test or stop counts it down.
     */
    private final CountDownLatch slowBodyHeld = new CountDownLatch(1);
    private final List<String> accepted = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; uri reads the real one back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A thread pool, so a held slow response does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 sends a chunked body of any length.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(("audio of " + path).getBytes());
            if (path.equals("/slow.mp3")) {
                body.flush();
                try {
                    slowBodyHeld.await();
                }
                catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                body.write(new byte[100000]);
            }
            exchange.close();
        });
        server.start();
        service = start("START");
        // Keeps only the last path segment, for example a.mp3 DOWNLOADING.
        service.setCallback((fromUri, status) -> statuses.add(fromUri.substring(fromUri.lastIndexOf('/') + 1) + " " + status));
    }

    @After
    public void stop() {
        // Releases a handler that may still be held, so its thread is not left waiting once the
        // server stops.
        slowBodyHeld.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void downloadsEachUriIntoTheCache() throws Exception {
        start("DOWNLOAD", "FROM_URI", uri("a.mp3"), "AUTOPLAY", true);
        start("DOWNLOAD", "FROM_URI", uri("b.mp3"));
        waitFor(() -> service.isInCache(uri("a.mp3")) && service.isInCache(uri("b.mp3")));

        assertEquals("audio of /a.mp3", read(service.getFilePath(uri("a.mp3"))));
        assertEquals("audio of /b.mp3", read(service.getDownloadPath(uri("b.mp3"))));
        // Both items are queued first; the downloader then works through them one at a time, so b
        // starts only after a is done.
        assertEquals(List.of("a.mp3 QUEUED", "b.mp3 QUEUED", "a.mp3 DOWNLOADING", "a.mp3 DOWNLOADED",
                "b.mp3 DOWNLOADING", "b.mp3 DOWNLOADED"), statuses);
        assertEquals(List.of("audio/*", "audio/*"), accepted);
        assertEquals(2, sent("AudioCache.broadcast.DOWNLOADING").size());
        List<Intent> downloaded = sent("AudioCache.broadcast.DOWNLOADED");
        assertTrue(downloaded.get(0).getBooleanExtra("com.daldarel.music2018.extra.AUTOPLAY", false));
        // A default of true shows that the extra is really false, not just absent.
        assertFalse(downloaded.get(1).getBooleanExtra("com.daldarel.music2018.extra.AUTOPLAY", true));
        assertEquals(service.getFilePath(uri("b.mp3")), downloaded.get(1).getStringExtra("com.daldarel.music2018.extra.TO_PATH"));
    }

    @Test
    public void cachedUriIsReadyUnlessOverwriteIsSet() throws Exception {
        start("DOWNLOAD", "FROM_URI", uri("a.mp3"));
        waitFor(() -> service.isInCache(uri("a.mp3")));
        String first = service.getFilePath(uri("a.mp3"));

        start("DOWNLOAD", "FROM_URI", uri("a.mp3"));
        // Checked right after start: an item already in cache turns READY without a download.
        assertEquals(CacheStatus.READY, service.getStatus(uri("a.mp3")));
        assertEquals(first, sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra("com.daldarel.music2018.extra.TO_PATH"));

        start("DOWNLOAD", "FROM_URI", uri("a.mp3"), "OVERWRITE", true);
        waitFor(() -> service.getStatus(uri("a.mp3")) == CacheStatus.DOWNLOADED);
        // The first file still exists, so createFilePath picks a numbered name for the new one.
        assertNotEquals(first, service.getFilePath(uri("a.mp3")));
        assertEquals("audio of /a.mp3", read(service.getFilePath(uri("a.mp3"))));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        start("DOWNLOAD", "FROM_URI", uri("slow.mp3"));
        waitFor(() -> service.getStatus(uri("slow.mp3")) == CacheStatus.DOWNLOADING);
        // The cancel is flagged while the body is held, so the download sees it only after the
        // latch is released and more data arrives.
        service.cancelDownload(uri("slow.mp3"));
        runStarted();
        slowBodyHeld.countDown();
        waitFor(() -> service.getStatus(uri("slow.mp3")) == CacheStatus.CANCELLED);
        assertFalse(service.isInCache(uri("slow.mp3")));
        assertFalse(Files.exists(Paths.get(service.getFilePath(uri("slow.mp3")))));
    }

    @Test
    public void webPageAndMissingFileEndInError() throws Exception {
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            start("DOWNLOAD", "FROM_URI", uri(name));
            waitFor(() -> service.getStatus(uri(name)) == CacheStatus.ERROR);
            // The .html response fails on its type and missing.mp3 fails on its 404; neither
            // leaves a file behind.
            assertFalse(Files.exists(Paths.get(service.getFilePath(uri(name)))));
        }
        assertEquals(2, sent("AudioCache.broadcast.ERROR").size());
    }
}
