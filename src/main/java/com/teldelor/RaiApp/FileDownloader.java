/*
 * Runs each download on the IntentService worker thread, while onStartCommand runs on the main
 * thread, so the two share runningUri and cancelled as volatile fields. onHandleIntent checks the
 * overwrite rule, clears the cancel flag and publishes the url being fetched. It then opens the
 * connection, rejects a non-200 reply or a listed MIME type, and copies the body to the file. The
 * finally block clears runningUri and disconnects on every exit, early returns included.
 */
package com.teldelor.RaiApp;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports by broadcast:
 * DOWNLOADING when it starts, DOWNLOADED when done, ERROR on failure, CANCELLED when cancelled.
 * A CANCEL request is acted on in onStartCommand, so it reaches the running download at once.
 */
public class FileDownloader extends IntentService {

    private volatile String runningUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.teldelor.RaiApp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.teldelor.RaiApp.extra.FROM_URI");
            // A url that is only queued, or whose download has ended, does not match runningUri,
            // so its cancel changes nothing.
            if (fromUri != null && fromUri.equals(runningUri)) cancelled = true;
        }
        // the CANCEL intent is queued too, and onHandleIntent passes over it
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.teldelor.RaiApp.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra("com.teldelor.RaiApp.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.teldelor.RaiApp.extra.TO_PATH");
        File file = new File(toPath);
        // Without OVERWRITE an existing file is refused before DOWNLOADING is broadcast and before
        // runningUri is set.
        if (!intent.getBooleanExtra("com.teldelor.RaiApp.extra.OVERWRITE", false) && file.exists()) {
            broadcastError(fromUri, "File already exists: " + toPath);
            return;
        }
        // Resetting the flag here drops a cancel left over from an earlier download.
        cancelled = false;
        runningUri = fromUri;
        Intent downloading = result("DOWNLOADING", fromUri);
        downloading.putExtra("com.teldelor.RaiApp.extra.TO_PATH", toPath);
        sendBroadcast(downloading);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.teldelor.RaiApp.extra.ACCEPT_HEADER");
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.teldelor.RaiApp.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 becomes text/html, so the
            // list must hold lower-case types without parameters.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(fromUri, "Unacceptable content type: " + contentType);
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel stops the copy after at most
                // one more buffer; a read that is blocked waiting for data still has to return
                // first.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (cancelled) {
                // a cancelled download leaves no partial file
                file.delete();
                sendBroadcast(result("CANCELLED", fromUri));
            } else {
                Intent downloaded = result("DOWNLOADED", fromUri);
                downloaded.putExtra("com.teldelor.RaiApp.extra.TO_PATH", toPath);
                downloaded.putExtra("com.teldelor.RaiApp.extra.AUTOPLAY", intent.getBooleanExtra("com.teldelor.RaiApp.extra.AUTOPLAY", false));
                sendBroadcast(downloaded);
            }
        } catch (IOException e) {
            // The file is deleted on any I/O failure, including one before the copy began.
            file.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            runningUri = null;
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastError(String fromUri, String message) {
        Intent error = result("ERROR", fromUri);
        error.putExtra("com.teldelor.RaiApp.extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }

    /**
     * Every broadcast carries FROM_URI and the default category, so a receiver can match it to its
     * request.
     */
    private Intent result(String broadcast, String fromUri) {
        Intent broadcastIntent = new Intent("com.teldelor.RaiApp.FileDownloader.broadcast." + broadcast);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FROM_URI", fromUri);
        return broadcastIntent;
    }
}
