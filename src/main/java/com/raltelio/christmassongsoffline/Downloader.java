package com.raltelio.christmassongsoffline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page over HTTP and reads it into a DownloadResult. The page is
 * the root page of the stream's server, where a Shoutcast server shows its status.
 */
public class Downloader extends TrackInfoTask<String, DownloadResult> {

    /**
     * Told on the main thread. A lookup that gives no status calls onError first, then onResult
     * with DownloadResult.empty().
     */
    public interface Callback {

        void onResult(DownloadResult result);

        /**
         * @param url the stream's uri, as given to execute
         * @param code HTTP_ERROR, NO_CONNECTION or UNUSABLE_PAGE
         */
        void onError(String url, int code);
    }

    /** The page answered with an error status. */
    static final int HTTP_ERROR = -1;
    /** The server could not be reached; trying again later may work. */
    static final int NO_CONNECTION = -2;
    /** The page holds no status. */
    static final int UNUSABLE_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /** A server that sends the stream instead of a page is read no further than this. */
    private static final int MAX_PAGE_CHARS = 65536;

    private final Callback callback;
    private String url;
    private int error;

    public Downloader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/").openConnection();
            // Shoutcast shows its status page to browsers and the stream to players
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = HTTP_ERROR;
                return DownloadResult.empty();
            }
            String type = connection.getContentType();
            int charsetAt = type != null ? type.toLowerCase().indexOf("charset=") : -1;
            String charset = charsetAt >= 0 ? type.substring(charsetAt + 8).split(";")[0].trim() : "ISO-8859-1";
            Reader reader = new InputStreamReader(connection.getInputStream(), charset);
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while (page.length() < MAX_PAGE_CHARS && !isCancelled() && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            DownloadResult result = DownloadResult.parse(page.toString());
            if (result == null) {
                error = UNUSABLE_PAGE;
                return DownloadResult.empty();
            }
            return result;
        } catch (IOException e) {
            error = NO_CONNECTION;
            return DownloadResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onResult(result);
    }
}
