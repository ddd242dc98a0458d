/*
 * Runs each load request on its own thread. It reads the named file's bytes, rebuilds them into a
 * Parcel and has AudioCacheMap.CREATOR turn that into a map, which goes back to listeners in a
 * broadcast. The byte layout is the one AudioCacheMap.writeToParcel produces and AudioCacheSaver
 * stores, so the three must change together.
 */
package com.daldarel.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the FILENAME file of the app's files folder into an AudioCacheMap and broadcasts LOADED
 * with FILENAME and AUDIO_CACHE, or ERROR with FILENAME. A file not written yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
        // Reading and parsing happen off the main thread, and the broadcast and stopSelf are also
        // issued from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent("com.daldarel.music2018.AudioCacheLoader.broadcast.LOADED");
                try {
                    AudioCacheMap cache = new AudioCacheMap();
                    if (getFileStreamPath(file).exists())
                        cache = read(file);
                    result.putExtra("com.daldarel.music2018.extra.AUDIO_CACHE", cache);
                }
                catch (IOException | RuntimeException e) {
                    // a file that is not a cache fails while it is read
                    result.setAction("com.daldarel.music2018.AudioCacheLoader.broadcast.ERROR");
                }
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.daldarel.music2018.extra.FILENAME", file);
                sendBroadcast(result);
                // stopSelf with this start id stops the service only if no later start command has
                // arrived, so a load started meanwhile keeps it running.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private AudioCacheMap read(String file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = openFileInput(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
        }
        finally {
            in.close();
        }
        byte[] data = bytes.toByteArray();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data; without rewinding to 0,
            // createFromParcel would not read the stored records.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        }
        finally {
            // The Parcel goes back to the pool whether or not parsing threw.
            parcel.recycle();
        }
    }
}
