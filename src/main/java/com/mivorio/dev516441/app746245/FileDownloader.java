/*
 * Runs file downloads one at a time on an IntentService worker thread and reports each stage
 * through local broadcasts. A request intent carries the source URI, the target path and options.
 * onHandleIntent reads them, downloadFile fetches through HttpFetcher under a Wi-Fi lock, and the
 * send methods broadcast DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each copying
 * the request's extras. Cancel intents are acted on at once in onStartCommand on the main thread,
 * which sets the volatile cancel flags shared with the worker and with the current
 * ProgressReporter.
 */
package com.mivorio.dev516441.app746245;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    //region broadcast actions
    public static final String ACTION_ERROR = "com.mivorio.dev516441.app746245.FileDownloader.broadcast.ERROR";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev516441.app746245.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.mivorio.dev516441.app746245.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev516441.app746245.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev516441.app746245.FileDownloader.broadcast.CANCELLED";
    //endregion
    //region extras
    public static final String EXTRA_FROM_URI = "com.mivorio.dev516441.app746245.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev516441.app746245.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev516441.app746245.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev516441.app746245.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev516441.app746245.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev516441.app746245.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev516441.app746245.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev516441.app746245.extra.TIMESTAMP";
    //endregion
    //region actions
    private static final String ACTION_CANCEL = "com.mivorio.dev516441.app746245.FileDownloader.action.CANCEL";
    //endregion
    LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker, hence
     * volatile; cleared at the start of every request.
     */
    private volatile boolean cancelled;
    /**
     * With timestamp, identifies the running download so onStartCommand can tell whether a cancel
     * applies to it; a timestamp of 0 means none was given.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Kept in a field so a cancel on the main thread can flag the running transfer; replaced for
     * each download.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast goes through it, so they stay within
        // this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the reporter makes its next onProgress return true, so a running transfer is
        // told to stop.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action!=null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel stamped older than the running request is ignored, so a stale cancel
                // can't stop a newer request for the same URI; 0 on either side skips the check.
                // Example: running timestamp 200 and cancel 150 gives 150 < 200, not ok; a cancel
                // of 200 or 0 is ok.
                boolean okToCancel = (ts == 0 || timestamp == 0 || !(ts < timestamp));
                // A cancel with no URI stops whatever is running; an empty URI stops nothing.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && okToCancel)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // Sent at once with the running URI, which is null if no download has started.
                    sendCancelled(fromUri, intent);
                }
            }
        }
        // The super call queues every intent, cancels included, which is why onHandleIntent skips
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops when idle.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel ends only the download it matched; the requests queued after it still run.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is fetched again unless the caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or path ends the request with just an ERROR broadcast, without
        // DOWNLOADING.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
            // Checked before the result, so a cancelled download reports CANCELLED even when a
            // File came back.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            }
            else if (result != null) {
                // A null result means downloadFile already broadcast an error, so nothing more is
                // sent.
                sendDownloaded(fromUri, result.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Returns the target file after a fetch, or at once when overwrite is false and it exists (no
     * DOWNLOADING sent); returns null after broadcasting an ERROR for any IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File f = new File(toPath);
        if (f.isDirectory()) {
            // the file name comes from the source URL when only a directory is given
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Thrown before the try, so it is not turned into an ERROR broadcast and leaves
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            f = new File(f, filename);
        }

        if (!overwrite && f.exists()) {
            return f;
        }

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees it.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // A refused lock is logged and the download continues without it.
                    uoe.printStackTrace();
                }
            }
            String resolvedPath = f.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(ACTION_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Request extras go in first so the resolved path below replaces the caller's
                // EXTRA_TO_PATH, e.g. a directory becomes the directory plus the guessed file
                // name.
                downloadingIntent.putExtras(intent.getExtras());
            }
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, resolvedPath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // Stored in the field before the transfer starts so cancels reach it; it keeps its own
            // copy of the request intent.
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            ProgressReporter reporter = progressReporter;

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection conn = HttpFetcher.openConnection(fromUri, acceptHeader, null,
                    30000 /*connectTimeout*/, 60000 /*readTimeout*/);
            if (conn != null) {
                if (unacceptableTypes != null) {
                    if (HttpFetcher.matchesContentType(conn, unacceptableTypes)) {
                        conn.disconnect();
                        // FileNotFoundException is an IOException, so this reaches the catch below
                        // and becomes an ERROR broadcast with this message.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }
                HttpFetcher.downloadToFile(conn, f, reporter);
            }
            return f;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            sendError(fromUri, ioe.getMessage(), intent);
        }
        finally {
            // Runs on every exit, including a thrown exception.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    private void sendError(String uri, String message, Intent intent) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(i);
    }

    private void sendDownloaded(String uri, String toPath, Intent intent) {
        Intent i = new Intent();
        i.setAction(ACTION_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void sendCancelled(String uri, Intent intent) {
        Intent i = new Intent();
        i.setAction(ACTION_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Guarded because the cancel intent from onStartCommand may carry no extras beyond its
        // action.
        if (intent != null && intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Turns HttpFetcher's transfer callbacks into PROGRESS broadcasts and hands the cancel flag
     * back to the transfer.
     */
    private final class ProgressReporter implements HttpFetcher.TransferListener {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no more PROGRESS is sent; the return value reports the flag to the
            // caller.
            if (!cancelled) {
                sendProgress(fromUri, downloadedBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            //5% of file size, or 2MB, whichever is larger
            int bufferSize = (int)(0.05 * totalBytes);
            // Example: a 100 MB total gives 5 MB; 10 MB gives 0.5 MB, so 2 MB (2,097,152 bytes)
            // wins; a zero or unknown total also yields 2 MB.
            return Math.max(bufferSize, 2 * 1024 * 1024);
        }
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent i = new Intent();
        i.setAction(ACTION_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // Whatever setTotalBytes last stored, or 0 if it was never called.
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(i);
    }
}
