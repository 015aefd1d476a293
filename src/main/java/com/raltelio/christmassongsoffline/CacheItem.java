package com.raltelio.christmassongsoffline;

/**
 * One entry of the cache index: where the download of a URI is stored, whether it finished, and
 * what the item is doing now.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    String filePath = "";
    int progress;

    /**
     * A new item that is in no cache: not downloaded, no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
