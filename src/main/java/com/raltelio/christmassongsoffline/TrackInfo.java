package com.raltelio.christmassongsoffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track. A tag the file does not have, or has empty, is null.
 */
public class TrackInfo {

    String title;
    String artist;
    String album;
    String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = tag(title);
        this.artist = tag(artist);
        this.album = tag(album);
        this.year = tag(year);
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(String value) {
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }
}
