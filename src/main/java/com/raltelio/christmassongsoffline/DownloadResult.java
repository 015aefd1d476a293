package com.raltelio.christmassongsoffline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a live stream's Shoutcast status page tells: whether the stream is up, its listeners
 * (current, unique, peak, max), bitrate and genre ("Stream is up at 128 kbps with 5 of 100
 * listeners (3 unique)", "Listener Peak: 9", "Stream Genre: Carols").
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult();

    private static final Pattern SHOUTCAST_STREAM = Pattern.compile(
            "(?i)Stream is up at (\\d+) kbps with (\\d+) of (\\d+) listeners(?: \\((\\d+) unique\\))?");
    private static final Pattern DOWN = Pattern.compile("(?i)(?:Server|Stream) is currently down");
    private static final Pattern PEAK = Pattern.compile("(?i)\\bListener Peak\\s*:\\s*(\\d+)");
    private static final Pattern GENRE = Pattern.compile("(?i)\\bGenre\\s*:[ ]*([^\\n]*)");

    /** Non-zero while the stream is up. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    private String genre = "";

    /** The one result that carries nothing: a page that was not fetched or told nothing. */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null; "" when the page names none. */
    String getGenre() {
        return genre;
    }

    /** The status read from a page's HTML, or null when the page holds none. */
    static DownloadResult parse(String html) {
        String text = html.replaceAll("(?i)<br\\s*/?>|</(?:tr|p|div|li|h\\d)>", "\n")
                .replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
                .replaceAll("[ \\t\\x0B\\f\\r]+", " ");
        DownloadResult result = new DownloadResult();
        boolean found = DOWN.matcher(text).find();
        Matcher matcher = SHOUTCAST_STREAM.matcher(text);
        if (matcher.find()) {
            result.online = 1;
            result.bitrate = Integer.parseInt(matcher.group(1));
            result.currentListeners = Integer.parseInt(matcher.group(2));
            result.maxListeners = Integer.parseInt(matcher.group(3));
            if (matcher.group(4) != null) {
                result.uniqueListeners = Integer.parseInt(matcher.group(4));
            }
            found = true;
        }
        matcher = PEAK.matcher(text);
        if (matcher.find()) {
            result.peakListeners = Integer.parseInt(matcher.group(1));
            found = true;
        }
        matcher = GENRE.matcher(text);
        if (matcher.find()) {
            result.genre = matcher.group(1).trim();
            found = true;
        }
        return found ? result : null;
    }
}
