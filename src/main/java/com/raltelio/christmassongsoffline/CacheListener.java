package com.raltelio.christmassongsoffline;

/**
 * The cache index, keyed by the URI a file was downloaded from. Setters create the entry when
 * the URI is new.
 */
public interface CacheListener {

    interface OnStatusChangedListener {
        void onStatusChanged(String encodedFromUri, CacheItem.CacheState newStatus);
    }

    CacheItem getCacheItem(String fromUri);

    /** Folder the downloaded files are stored in. */
    String getCachePath();

    /** The listener is told of every change of an item's state. */
    void setListener(OnStatusChangedListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean containsItem(String encodedFromUri);

    /** True when the item is downloaded and has a file path. */
    boolean hasCachedFile(String encodedFromUri);

    CacheItem.CacheState getStatus(String encodedFromUri);

    String getFilePath(String encodedFromUri);

    String getFileName(String encodedFromUri);

    /** A path in the cache folder for a new download of the URI. */
    String makeFilePath(String encodedFromUri);
}
