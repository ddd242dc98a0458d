/*
 * Keeps each uri's CacheItem in a HashMap and edits items in place. Setters go through itemOf,
 * which adds an empty item on first use, while getters go through getItem, which never adds one,
 * so reading an unknown uri leaves hasItem false. The map also picks free file names in the cache
 * folder and writes itself to and from a Parcel in a fixed field order that stored cache files
 * depend on.
 */
package com.daldarel.music2018;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache as a map of items by uri. Setters create the item of an unknown uri; getters of an
 * unknown uri return "", false, NONE or CacheItem.empty(). The callback is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the uri string exactly as given, so two spellings of one address are two items.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private AudioCacheCallback callback;

    private CacheItem itemOf(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    private void statusChanged(String fromUri, CacheStatus status) {
        // With no callback set, status changes are simply not reported.
        if (callback != null)
            callback.onStatusChanged(fromUri, status);
    }

    @Override
    public void setCallback(AudioCacheCallback cb) {
        callback = cb;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        itemOf(fromUri).progress = progress;
    }

    @Override
    public void setItem(String fromUri, int progress, CacheStatus status) {
        CacheItem item = itemOf(fromUri);
        item.progress = progress;
        item.status = status;
        // Called after both fields are set, so a listener that reads the item back already sees
        // the new progress.
        statusChanged(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String toPath) {
        itemOf(fromUri).filePath = toPath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        itemOf(fromUri).downloaded = downloaded;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getDownloadPath(String fromUri) {
        CacheItem item = getItem(fromUri);
        // A path that is set but not yet downloaded yields "", the same as an unknown uri.
        return item.downloaded ? item.filePath : "";
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "com.daldarel.music2018/cache").getPath();
    }

    @Override
    public boolean isInCache(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        itemOf(fromUri).status = status;
        statusChanged(fromUri, status);
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item is a new object that is not stored, so writing to its fields changes
        // nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A path in the cache folder named after the uri's last segment, with a number added while
     * a file of that name exists. The path is neither stored nor created.
     */
    @Override
    public String createFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Characters other than letters, digits, underscore, dot and dash become underscores; a
        // uri with no path segment is named audio.
        name = name == null ? "audio" : name.replaceAll("[^\\w.-]", "_");
        // A dot at index 0, as in .hidden, counts as no extension, so the number goes at the very
        // end: .hidden_1.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCachePath(), name);
        // Example: if song.mp3 exists, song_1.mp3 is tried, then song_2.mp3, until a name with no
        // file is found.
        for (int i = 1; file.exists(); i++)
            file = new File(getCachePath(), base + "_" + i + extension);
        return file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first, so createFromParcel knows how many five-field records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.progress);
            // The status is stored by name, so a name that no constant has any more fails to load.
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                String fromUri = in.readString();
                // Java evaluates arguments left to right, which reads path, progress, status and
                // flag in the order writeToParcel wrote them.
                map.items.put(fromUri, new CacheItem(in.readString(), in.readInt(),
                        CacheStatus.valueOf(in.readString()), in.readInt() != 0));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
