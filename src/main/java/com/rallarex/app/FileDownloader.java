/*
 * Downloads one HTTP(S) URI into one file on the IntentService worker thread, one request at a
 * time, and reports each stage as a local broadcast that copies the request's extras. A download
 * runs through these checks in order: request extras, existing target file, HTTP status, content
 * type, then a streamed copy. Cancellation goes through a shared CancelFlag: onStartCommand or
 * onDestroy sets it on the main thread, and the copy loop polls it. A partial file is deleted
 * after a cancel or failure.
 */
package com.rallarex.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads one URI to one file on its worker thread. It reports the download
 * as local DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR broadcasts, each carrying the
 * request's extras so the cache can route the result.
 */
public class FileDownloader extends IntentService {
    /**
     * The result name is added to this, so for example "DOWNLOADED" becomes
     * com.rallarex.app.FileDownloader.broadcast.DOWNLOADED.
     */
    private static final String BROADCAST_PREFIX = "com.rallarex.app.FileDownloader.broadcast.";
    /**
     * PROGRESS is sent at most this often, which is as often as the notification needs it.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the main thread reads it to cancel while the worker sets and clears it.
     */
    private volatile Cancellable downloadTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread; queued downloads wait behind the current one.
            if (action != null && action.equals("com.rallarex.app.FileDownloader.action.CANCEL")) {
                if (downloadTask != null) {
                    downloadTask.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL intent still reaches the worker queue through super.onStartCommand, so it is
        // dropped here rather than treated as a download request.
        if ("com.rallarex.app.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        File file = new File(toPath);
        // An existing target counts as an error unless OVERWRITE is set. The writing flag is still
        // false at this point, so the existing file is not deleted.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastError(intent, "File exists: " + toPath);
            return;
        }
        Cancellable task = new CancelFlag();
        // Published before any network work, so a cancel that arrives while connecting is seen by
        // the first loop check.
        downloadTask = task;
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        boolean writing = false;
        boolean complete = false;
        try {
            // A non-HTTP scheme makes this cast throw ClassCastException, which the
            // RuntimeException catch turns into an ERROR broadcast while connection is still null.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.rallarex.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // Only the lowercased type before any parameters is compared, so "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". Entries in the unacceptable list must therefore be
            // lowercase to match.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.rallarex.app.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type: " + contentType);
                return;
            }
            // HttpURLConnection gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting one interval in the past means the first chunk always sends PROGRESS: at
            // time t, t - (t - 250) = 250, which is at least 250.
            long lastProgress = SystemClock.elapsedRealtime() - PROGRESS_INTERVAL_MILLIS;
            byte[] buffer = new byte[8192];
            // From here on, any failure deletes the target file, including a failure while opening
            // the input stream.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                // The flag is checked before each read, so a cancel takes effect within one
                // 8192-byte chunk or one blocking read.
                while (!task.isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = broadcastIntent(intent, "PROGRESS");
                        progress.putExtra("com.rallarex.app.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.rallarex.app.extra.TOTAL_BYTES", totalBytes);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            if (task.isCancelled()) {
                broadcast(intent, "CANCELLED");
            } else {
                // complete is set only on this path, so the finally block keeps the file only
                // after a full, uncancelled copy.
                complete = true;
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException | RuntimeException e) {
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // A partial file is not left behind after a cancel or an error.
            if (writing && !complete) {
                file.delete();
            }
            // Cleared so that a later onDestroy does not cancel a task that has already finished.
            downloadTask = null;
        }
    }

    private Intent broadcastIntent(Intent request, String result) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so listeners can match a result to its request by the URI
        // and path it carries.
        broadcast.putExtras(request.getExtras());
        return broadcast;
    }

    private void broadcast(Intent request, String result) {
        broadcaster.sendBroadcast(broadcastIntent(request, result));
    }

    private void broadcastError(Intent request, String message) {
        Intent error = broadcastIntent(request, "ERROR");
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(error);
    }
}
