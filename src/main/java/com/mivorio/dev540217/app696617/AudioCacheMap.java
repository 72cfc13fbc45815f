/*
 * Keeps one CacheItem per source URI and answers the cache queries from it. Reads on an unknown
 * key get CacheItem.empty() and leave the map unchanged, while any setter creates the entry first.
 * The map serialises itself as an entry count followed by key and item pairs. The parcel wraps
 * those same bytes, so the saver's file and the Intent extra share one format.
 */
package com.mivorio.dev540217.app696617;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's entries by source URI. The files live in the app's folder on shared
 * storage, each named after its encoded URI. A setter on an unknown key creates the entry, and
 * every status change goes to the listener.
 */
public class AudioCacheMap implements PendingCacheTask, Parcelable {
    /** A shared empty map; it is never given a listener. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by source URI; a HashMap keeps no insertion order, so writeTo emits entries in hash
     * order.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Null until setListener is called, and setStatus checks for that.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create used by every setter, so a write on a new key adds a fresh CacheItem.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A key with an entry still counts as not cached until setComplete(key, true) is called.
        return item != null && item.complete;
    }

    @Override
    public CacheItem.CacheState getStatus(String key) {
        // Goes through getItem, so an unknown key yields the state of CacheItem.empty() instead of
        // throwing.
        return getItem(key).state;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public String getTempPath(String key) {
        // Example: a file path of /x/a gives the temp path /x/a.part.
        return getFilePath(key) + ".part";
    }

    @Override
    public String createFilePath(String sourceUri) {
        try {
            return new File(getCachePath(), URLEncoder.encode(sourceUri, "UTF-8")).getPath();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev540217.app696617/cache/audio").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    @Override
    public void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        // Progress is stored first, so a listener told of the new status can already read the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        entry(key).state = status;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    @Override
    public void setFilePath(String key, String path) {
        entry(key).filePath = path;
    }

    @Override
    public void setComplete(String key, boolean complete) {
        entry(key).complete = complete;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The form the saver writes and the loader reads; the parcel carries it too. */
    void writeTo(DataOutput out) throws IOException {
        // The count comes first so that readFrom knows how many pairs follow. writeUTF rejects a
        // key longer than 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            out.writeUTF(e.getKey());
            e.getValue().writeTo(out);
        }
    }

    static AudioCacheMap readFrom(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count yields an empty map, and a repeated key keeps its last item.
        for (int n = in.readInt(); n > 0; n--) {
            map.items.put(in.readUTF(), CacheItem.readFrom(in));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Goes through a byte array so that the parcel holds exactly the file format.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel cannot declare IOException, so the exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // createByteArray reads back the array that writeToParcel wrote.
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
