/*
 * Queues every download request on a single-thread executor, so downloads run one after another in
 * the order they were started. CANCEL requests are handled at once on the main thread by flagging
 * the uri in a shared set. The download loop checks that set before writing each buffer. Every
 * step is reported by a broadcast whose action ends in the step's name and which carries FROM_URI.
 */
package com.daldarel.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, off the main thread. It broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. Action CANCEL stops the download of FROM_URI.
 * A cancelled or failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends Service {

    /**
     * One worker thread, so a second request waits until the first download ends.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Uris whose running download is to stop
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if ("com.daldarel.music2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Only a flag: the running download notices it at its next read.
            cancelled.add(intent.getStringExtra("com.daldarel.music2018.extra.FROM_URI"));
        }
        else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {
        String fromUri = intent.getStringExtra("com.daldarel.music2018.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.daldarel.music2018.extra.TO_PATH");
        String accept = intent.getStringExtra("com.daldarel.music2018.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.daldarel.music2018.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // Clears a cancel flagged before this download started, so it cannot stop this run; a
        // CANCEL sent while the request was still queued is dropped here too.
        cancelled.remove(fromUri);
        // Without OVERWRITE, an existing file ends in ERROR before any DOWNLOADING broadcast or
        // network access.
        if (!intent.getBooleanExtra("com.daldarel.music2018.extra.OVERWRITE", false) && file.exists()) {
            sendBroadcast(result("ERROR", fromUri).putExtra(
                    "com.daldarel.music2018.extra.ERROR_MESSAGE", "File exists: " + toPath));
            return;
        }
        sendBroadcast(result("DOWNLOADING", fromUri).putExtra("com.daldarel.music2018.extra.TO_PATH", toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails; for example, 404 / 100 = 4.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read, so a cancel takes effect only once the server sends
                    // more data or ends the body.
                    if (cancelled.remove(fromUri)) {
                        // The stream is closed before the delete; the finally block then closes it
                        // again, which does nothing for an already closed FileOutputStream.
                        out.close();
                        file.delete();
                        sendBroadcast(result("CANCELLED", fromUri));
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            }
            finally {
                out.close();
            }
            sendBroadcast(result("DOWNLOADED", fromUri)
                    .putExtra("com.daldarel.music2018.extra.TO_PATH", toPath)
                    .putExtra("com.daldarel.music2018.extra.AUTOPLAY",
                            intent.getBooleanExtra("com.daldarel.music2018.extra.AUTOPLAY", false)));
        }
        catch (IOException e) {
            // Removes the partial file; with OVERWRITE set, a file that already lay at TO_PATH is
            // removed as well.
            file.delete();
            sendBroadcast(result("ERROR", fromUri).putExtra(
                    "com.daldarel.music2018.extra.ERROR_MESSAGE", e.toString()));
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent result(String broadcast, String fromUri) {
        // Example: CANCELLED gives the action
        // com.daldarel.music2018.FileDownloader.broadcast.CANCELLED.
        Intent intent = new Intent("com.daldarel.music2018.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldarel.music2018.extra.FROM_URI", fromUri);
        return intent;
    }
}
