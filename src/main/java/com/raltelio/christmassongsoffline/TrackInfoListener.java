package com.raltelio.christmassongsoffline;

/**
 * Receives, on the main thread, the tags a metadata task read, or null when the file could not
 * be read.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
