/*
 * Handles each save request in two steps. The map from the intent is flattened to bytes right
 * away; then a new thread writes those bytes to the private file, broadcasts the outcome and stops
 * the service for this start id. The stored layout is what AudioCacheLoader reads back.
 */
package com.daldarel.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, as its Parcelable writes it, to the FILENAME file in the app's
 * files folder, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.daldarel.music2018.extra.AUDIO_CACHE");
        // The map is written out here, on the main thread that changes it, and stored off it.
        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        // marshall returns its own byte array, so the Parcel can be recycled before the thread
        // uses the data.
        final byte[] data = parcel.marshall();
        parcel.recycle();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String action = "com.daldarel.music2018.AudioCacheSaver.broadcast.SAVED";
                try {
                    // MODE_PRIVATE replaces any earlier content of the file rather than appending
                    // to it.
                    FileOutputStream out = openFileOutput(file, MODE_PRIVATE);
                    try {
                        out.write(data);
                    }
                    finally {
                        out.close();
                    }
                }
                catch (IOException e) {
                    action = "com.daldarel.music2018.AudioCacheSaver.broadcast.ERROR";
                }
                Intent result = new Intent(action);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.daldarel.music2018.extra.FILENAME", file);
                sendBroadcast(result);
                // Stops the service only if no later start command has arrived, so overlapping
                // saves each finish.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
