/*
 * Reads a track's tags off the main thread and hands them, or null when the file could not be
 * read, to the listener given at construction. doInBackground chooses the path by the uri's
 * prefix: an http(s) uri goes to readRemote, which downloads only the 10-byte ID3v2 header and
 * then exactly the tag size it names; parseId3 walks that tag's frames; frameIndex picks the four
 * wanted frames, and text decodes each one. A uri without that prefix is read by the platform
 * retriever instead. A file without an ID3 tag yields a TrackInfo with every field null, which is
 * not the same as null.
 */
package com.raltelio.christmassongsoffline;

import android.media.MediaMetadataRetriever;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the tags of a track that is not bundled. An http(s) track is fetched only as far as the
 * ID3v2 tag at its head (versions 2.2 to 2.4: title, artist, album, year); a file without that
 * tag has no tags. Any other uri is a local path, read through MediaMetadataRetriever.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {

    /**
     * Used for both the connect and the read timeout; a stall past it raises an IOException, so
     * the result is null.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Called once, on the main thread, from onPostExecute.
     */
    private final TrackInfoListener listener;

    public RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument is read.
        String uri = uris[0];
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            return readRemote(uri);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri);
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever is released either
            // way.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    private static TrackInfo readRemote(String uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status but 200 means the file could not be read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // The ID3v2 header is "ID3", the major version, the revision, a flag byte and a 4-byte
            // syncsafe size. readFully throws EOFException, an IOException, on a body shorter than
            // 10 bytes.
            byte[] header = new byte[10];
            in.readFully(header);
            // A readable file with no tag: every field null, not null itself.
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return new TrackInfo(null, null, null, null);
            }
            // The size excludes the header, so it is exactly the bytes to read; bytes 00 00 02 01
            // give 2*128+1 = 257.
            byte[] tag = new byte[syncsafe(header, 6)];
            in.readFully(tag);
            // header[3] is the major version (2, 3 or 4); flag 0x40 marks an extended header.
            return parseId3(tag, header[3], (header[5] & 0x40) != 0);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The frames of an ID3v2 tag (the bytes after its 10-byte header). */
    private static TrackInfo parseId3(byte[] tag, int version, boolean extendedHeader) {
        String[] values = new String[4];
        int pos = 0;
        // Version 2.2 has no extended header to skip. In 2.3 the size field leaves out its own 4
        // bytes, so 4 is added; in 2.4 the syncsafe size covers the whole extended header.
        if (extendedHeader && version >= 3) {
            pos = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
        }
        // Version 2.2 frames have a 3-byte id and a 3-byte size; later versions have a 4-byte id,
        // a 4-byte size and 2 flag bytes.
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        // Stops at the end of the tag, at a zero byte (padding), or when a huge extended-header
        // size has overflowed pos to a negative value.
        while (pos >= 0 && pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
            // For 2.2, the 4 bytes read from pos+2 are the last id byte plus the 3 size bytes, and
            // the mask drops the id byte: "TT2" 00 00 0A gives 10. A 2.3 size with its top bit set
            // comes out negative.
            int size = version == 2 ? int32(tag, pos + 2) & 0xffffff
                    : version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
            int start = pos + headerLength;
            // A negative size or a frame running past the tag ends the walk, and the values found
            // so far are kept.
            if (size < 0 || start + size > tag.length) {
                break;
            }
            int index = frameIndex(id);
            // size > 1 requires the encoding byte plus at least one text byte. The first matching
            // frame wins, so a later TDRC does not replace an earlier TYER.
            if (index >= 0 && size > 1 && values[index] == null) {
                values[index] = text(tag, start, size);
            }
            pos = start + size;
        }
        // Frames never found stay null; the TrackInfo constructor also turns blank values into
        // null.
        return new TrackInfo(values[0], values[1], values[2], values[3]);
    }

    /** 0 title, 1 artist, 2 album, 3 year; -1 for a frame not shown. */
    private static int frameIndex(String id) {
        // Each slot has the 2.2 three-letter id next to the four-letter ids of 2.3 and 2.4. The
        // TDRC value is kept whole, not cut down to the year.
        switch (id) {
            case "TIT2":
            case "TT2":
                return 0;
            case "TPE1":
            case "TP1":
                return 1;
            case "TALB":
            case "TAL":
                return 2;
            case "TYER":
            case "TYE":
            case "TDRC":
                return 3;
            default:
                return -1;
        }
    }

    /** A text frame: an encoding byte, then the text; only its first value is kept. */
    private static String text(byte[] tag, int start, int size) {
        Charset charset;
        // Encoding byte 1 is UTF-16 with a byte order mark, 2 is UTF-16BE and 3 is UTF-8. Byte 0
        // and any unknown value are read as ISO-8859-1.
        switch (tag[start]) {
            case 1:
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
                break;
        }
        // Text that is cut off at the first NUL drops both the terminator and any further values
        // that a 2.4 frame lists after it.
        String text = new String(tag, start + 1, size - 1, charset);
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    /**
     * Big-endian, with each byte unsigned; a first byte of 0x80 or more makes the result negative.
     */
    private static int int32(byte[] b, int pos) {
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
    }

    /**
     * Only the low 7 bits of each byte count: 00 00 01 7F gives 128+127 = 255.
     */
    private static int syncsafe(byte[] b, int pos) {
        return (b[pos] & 0x7f) << 21 | (b[pos + 1] & 0x7f) << 14 | (b[pos + 2] & 0x7f) << 7 | (b[pos + 3] & 0x7f);
    }
}
