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
     * Reads a types array entry. An empty entry takes its type from the file: a .m3u file is a
     * playlist, an http(s) address a remote file, anything else an asset.
     */
    public static StreamType fromType(String type, String file) {
        if (type != null && type.trim().length() > 0) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
        if (file != null && file.toLowerCase(Locale.US).endsWith(".m3u")) {
            return PLAYLIST;
        }
        if (file != null && (file.startsWith("http://") || file.startsWith("https://"))) {
            return REMOTE;
        }
        return ASSET;
    }
}
