/*
 * A started service that downloads a URL into a file on a single worker thread, so download
 * commands run one after another in arrival order. onStartCommand either flags a URI as cancelled
 * or queues a download, and in both cases queues a stopSelf call behind that work. The download
 * reports each step as a broadcast carrying the source URI. The synchronized cancelled set is
 * shared by the main thread, which fills it, and the worker, which reads and clears it.
 */
package com.raltelio.christmassongsoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL over HTTP into a file, one download at a time on a worker thread. It
 * broadcasts DOWNLOADING when a download starts, then DOWNLOADED, CANCELLED or ERROR. A CANCEL
 * command stops the download of its URI; the partly written file is removed.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.example.christmassongsoffline.FileDownloader.action.CANCEL";
    private static final String EXTRA_PREFIX = "com.example.christmassongsoffline.extra.";
    private static final String BROADCAST_PREFIX = "com.example.christmassongsoffline.FileDownloader.broadcast.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds URIs flagged by CANCEL commands. It must be synchronized because the flag is added on
     * the main thread and read on the worker.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Both actions carry the source URI in the same extra; it is the key for cancellation and
        // for every broadcast.
        final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // No work is queued for a cancel, so the flag is seen at once even while the worker is
            // busy with that URI's download.
            cancelled.add(fromUri);
        } else {
            // A new download of the same URI clears an old flag, so it is not cancelled at its
            // first read.
            cancelled.remove(fromUri);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        // Queued behind the work, so the service stops once the last command is done.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // With the start id, the service stops only if no newer command has arrived since
                // this one.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the worker and drops queued downloads and their stop tasks.
        worker.shutdownNow();
    }

    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        final String acceptHeader = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");

        final Intent downloading = newBroadcast("DOWNLOADING", fromUri);
        downloading.putExtra(EXTRA_PREFIX + "TO_PATH", toPath);
        sendBroadcast(downloading);

        final File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Any non-2xx status, for example 404, sends ERROR with "HTTP 404 Not Found" before
            // the output file is opened.
            if (code < 200 || code >= 300) {
                sendError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null) {
                // Parameters after ';' are dropped: "text/html; charset=UTF-8" becomes
                // "text/html", then it is compared case-insensitively.
                final String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        sendError(fromUri, "Unacceptable content type: " + mimeType);
                        return;
                    }
                }
            }

            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The flag is checked after each read but before writing, so the block just
                    // read is discarded; a cancel while read() blocks takes effect only once data
                    // arrives.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            // A cancel arriving after the last read but before this check still deletes the
            // finished file and reports CANCELLED.
            if (cancelled.contains(fromUri)) {
                file.delete();
                sendBroadcast(newBroadcast("CANCELLED", fromUri));
            } else {
                final Intent downloaded = newBroadcast("DOWNLOADED", fromUri);
                downloaded.putExtra(EXTRA_PREFIX + "TO_PATH", toPath);
                downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
                sendBroadcast(downloaded);
            }
        } catch (IOException e) {
            file.delete();
            sendError(fromUri, e.toString());
        } finally {
            // The flag is cleared whether the download finished, was cancelled or failed, so it
            // cannot affect the next download of this URI.
            cancelled.remove(fromUri);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(String name, String fromUri) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
        return intent;
    }

    private void sendError(String fromUri, String message) {
        final Intent error = newBroadcast("ERROR", fromUri);
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        sendBroadcast(error);
    }
}
