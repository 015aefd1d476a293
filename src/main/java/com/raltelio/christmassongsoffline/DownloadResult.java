package com.raltelio.christmassongsoffline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a live stream's status page tells: whether the stream is up, its listeners (current,
 * unique, peak, max), bitrate and genre. Read from a Shoutcast-style page ("Stream is up at 128
 * kbps with 5 of 100 listeners (3 unique)", "Listener Peak: 9", "Stream Genre: Carols") or an
 * Icecast-style one ("Bitrate: 128", "Current Listeners: 5", "Peak Listeners: 9", "Genre: Carols").
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult();

    private static final Pattern SHOUTCAST_STREAM = Pattern.compile(
            "(?i)Stream is up at (\\d+) kbps with (\\d+) of (\\d+) listeners(?: \\((\\d+) unique\\))?");
    private static final Pattern DOWN = Pattern.compile("(?i)(?:Server|Stream) is currently down");
    private static final Pattern CURRENT = label("Current Listeners|Listeners \\(current\\)");
    private static final Pattern UNIQUE = label("Unique Listeners|Listeners \\(unique\\)");
    private static final Pattern PEAK = label("Listener Peak|Peak Listeners|Listeners \\(peak\\)");
    private static final Pattern MAX = label("Max Listeners|Listeners \\(max\\)");
    private static final Pattern BITRATE = label("Bitrate");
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
        boolean found = false;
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
        } else if (DOWN.matcher(text).find()) {
            found = true;
        }
        // an Icecast-style page lists a mount only while it streams
        if (find(CURRENT, text) >= 0 || find(BITRATE, text) >= 0) {
            result.online = 1;
            found = true;
        }
        result.currentListeners = pick(find(CURRENT, text), result.currentListeners);
        result.uniqueListeners = pick(find(UNIQUE, text), result.uniqueListeners);
        result.maxListeners = pick(find(MAX, text), result.maxListeners);
        result.bitrate = pick(find(BITRATE, text), result.bitrate);
        int peak = find(PEAK, text);
        if (peak >= 0) {
            result.peakListeners = peak;
            found = true;
        }
        matcher = GENRE.matcher(text);
        if (matcher.find()) {
            result.genre = matcher.group(1).trim();
            found = true;
        }
        return found ? result : null;
    }

    private static Pattern label(String names) {
        return Pattern.compile("(?i)\\b(?:" + names + ")\\s*:\\s*(\\d+)");
    }

    /** The labelled number, or -1. */
    private static int find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    private static int pick(int found, int otherwise) {
        return found >= 0 ? found : otherwise;
    }
}
