package com.raltelio.christmassongsoffline;

import java.util.Locale;

/**
 * Where a track comes from, as named in a screen's track types array ("asset", "remote",
 * "stream", "playlist"). A PLAYLIST entry is a playlist file (m3u) that is expanded into its
 * tracks before it can be played.
 */
public enum StreamType {
    ASSET,
    REMOTE,
    STREAM,
    PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    public boolean isExpandable() {
        return this == PLAYLIST;
    }

    /**
     * Reads a types array entry. Without one (an entry of a playlist file) the file decides: an
     * http(s) address is a remote file, anything else an asset.
     */
    public static StreamType fromType(String type, String file) {
        if (type != null) {
            return valueOf(type.toUpperCase(Locale.US));
        }
        if (file.startsWith("http://") || file.startsWith("https://")) {
            return REMOTE;
        }
        return ASSET;
    }
}
