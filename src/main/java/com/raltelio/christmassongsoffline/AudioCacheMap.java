/*
 * Keeps a URI-keyed index of cache entries in insertion order. Setters create an entry on first
 * use through obtainItem, while getters fall back to CacheItem.empty() and add nothing. State
 * changes reach the registered listener only when the state actually changes. The index
 * round-trips through writeTo and readFrom as a data stream, and through the Parcel methods in the
 * same field order; the listener is part of neither.
 */
package com.raltelio.christmassongsoffline;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index in memory: URI to CacheItem. It travels between AudioCacheService and the
 * saver and loader as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements CacheListener, Parcelable {

    /** Stands for "no cache yet"; AudioCacheService replaces it with a new map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so writeTo and writeToParcel emit entries in the order they were
     * first set, and the readers rebuild that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private OnStatusChangedListener listener;

    /**
     * Get-or-create: every setter goes through this, so setting progress on an unknown URI adds an
     * entry with CacheItem's defaults.
     */
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void changeStatus(String fromUri, CacheItem.CacheState status) {
        final CacheItem item = obtainItem(fromUri);
        // Setting the same state twice notifies only once, because the second call finds no
        // change.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        // Reads add no entries, so containsItem stays false for a URI that was only queried.
        final CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    @Override
    public void setListener(OnStatusChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        obtainItem(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        obtainItem(fromUri).progress = progress;
        changeStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        changeStatus(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        obtainItem(fromUri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        obtainItem(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean containsItem(String encodedFromUri) {
        return items.containsKey(encodedFromUri);
    }

    @Override
    public boolean hasCachedFile(String encodedFromUri) {
        final CacheItem item = items.get(encodedFromUri);
        // An entry flagged downloaded but with an empty path still counts as not cached.
        return item != null && item.downloaded && item.filePath != null && item.filePath.length() > 0;
    }

    @Override
    public CacheItem.CacheState getStatus(String encodedFromUri) {
        return getCacheItem(encodedFromUri).state;
    }

    @Override
    public String getFilePath(String encodedFromUri) {
        return getCacheItem(encodedFromUri).filePath;
    }

    @Override
    public String getFileName(String encodedFromUri) {
        final String path = getFilePath(encodedFromUri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * The URI's last path segment, kept to safe characters and prefixed with the URI's hash so
     * two URIs ending alike get different files.
     */
    @Override
    public String makeFilePath(String encodedFromUri) {
        String name = encodedFromUri.substring(encodedFromUri.lastIndexOf('/') + 1);
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Characters outside letters, digits, '.', '_' and '-' become '_', so "my song.mp3"
        // becomes "my_song.mp3", prefixed with the URI's hex hash and an underscore.
        name = Integer.toHexString(encodedFromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCachePath(), name).getPath();
    }

    /**
     * Writes the index file: the item count, then per item its URI, path, downloaded flag,
     * state name and progress.
     */
    void writeTo(DataOutputStream out) throws IOException {
        // The count goes first so that readFrom knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            // The state is stored by its enum constant name, and readFrom uses valueOf on it. A
            // file holding a name that is no longer a constant makes valueOf throw
            // IllegalArgumentException.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads what writeTo wrote. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no records and returns an empty map.
        for (int count = in.readInt(); count > 0; --count) {
            // A URI that appears twice makes its later record overwrite the earlier fields, while
            // the entry keeps its first position.
            final CacheItem item = map.obtainItem(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match createFromParcel's reads field for field; changing one
        // requires changing the other.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            // The boolean travels as 1 or 0 and is read back as != 0.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; --count) {
                final CacheItem item = map.obtainItem(source.readString());
                item.filePath = source.readString();
                item.downloaded = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
