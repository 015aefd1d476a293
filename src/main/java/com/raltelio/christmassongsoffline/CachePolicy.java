package com.raltelio.christmassongsoffline;

import android.os.Environment;

/**
 * When the audio cache, which lives on external storage, can be used.
 */
public final class CachePolicy {

    /** Files can be written into the cache folder: external storage is mounted read-write. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files can be read: external storage is mounted, read-write or read-only. */
    public static boolean isCacheEnabled() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Items left QUEUED are downloaded again only while the cache folder can be written. */
    public static boolean isAutoDownloadEnabled() {
        return isStorageWritable();
    }
}
