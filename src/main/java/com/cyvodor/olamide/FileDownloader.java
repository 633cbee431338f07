/*
 * An IntentService that downloads one requested URL at a time into a file or directory and reports
 * each stage as local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each
 * carrying the requesting intent's extras. onHandleIntent runs on the worker thread and calls
 * downloadFile, which holds a Wi-Fi lock while HttpDownloader fetches the data and reports to a
 * ProgressListener. Cancel requests are handled on the main thread in onStartCommand. It raises
 * volatile flags on the service and on the current listener, so the worker sees them while a
 * download is still running.
 */
package com.cyvodor.olamide;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts for one request and carries that
     * request's own cancel flag.
     */
    private final class ProgressListener implements HttpDownloader.Listener {
        volatile boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;
        private String fromUri;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final int getNotifyThreshold() {
            // Reports every 5% of the total or every 2 MiB, whichever is larger: 100 MiB gives 5
            // MiB, while 10 MiB or an unknown total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long elapsedBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out, and the flag is returned to
            // HttpDownloader.
            if (!cancelled) {
                broadcastProgress(fromUri, elapsedBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long size) {
            totalBytes = size;
        }
    }

    /**
     * Returns null for a missing URI or path, and after broadcasting ERROR on an IOException. It
     * throws IllegalArgumentException when a directory is given and no file name can be derived.
     * Otherwise it returns the destination file, even when the download was cancelled.
     */
    private File downloadFile(String uri, String destinationPath, String acceptHeader, Collection<String> mimeTypes, boolean overwrite, Intent originalIntent) {
        if (uri == null || destinationPath == null) {
            return null;
        }
        File destinationFile = new File(destinationPath);
        if (destinationFile.isDirectory()) {
            // Takes the name from the URL, so ".../song.mp3" saved into a directory becomes
            // "<dir>/song.mp3".
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, filename);
        }
        // An existing file is returned without downloading or broadcasting DOWNLOADING;
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }
            String destinationAbsolutePath = destinationFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // The caller's extras come first, so the FROM_URI and TO_PATH put below override
                // any same-named extras.
                intent.putExtras(originalIntent);
            }
            intent.putExtra("com.example.player.extra.FROM_URI", uri);
            intent.putExtra("com.example.player.extra.TO_PATH", destinationAbsolutePath);
            localBroadcastManager.sendBroadcast(intent);
            // The listener gets its own copy of the request intent for its PROGRESS broadcasts.
            currentTask = new ProgressListener(uri, new Intent(originalIntent));
            // A cancel that came before this listener was set flagged only the previous one.
            currentTask.cancelled = cancelled;
            HttpDownloader.download(uri, destinationFile, acceptHeader, mimeTypes, currentTask);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Checked with isHeld because the acquire above may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return destinationFile;
    }

    /**
     * The broadcast helpers all build a default-category intent holding the caller's extras, then
     * add their own keys over them.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.example.player.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the URI passed in; onStartCommand passes the current download's URI, not the one in
     * the cancel request.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate, before any request is handled; the broadcast helpers use it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
     * hence volatile. cancelReported is set when onStartCommand has broadcast CANCELLED.
     */
    private volatile boolean cancelled;
    private volatile boolean cancelReported;
    /**
     * URI and timestamp of the request now being handled, written by the worker and compared in
     * onStartCommand against incoming cancels.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the download in progress, replaced at the start of each download so a cancel can
     * reach the running transfer.
     */
    volatile ProgressListener currentTask;

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service marks any running download as cancelled, so the worker reports
        // CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (currentTask != null) {
            currentTask.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a CANCEL; its queued copy has nothing to download.
        if ("com.example.player.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the stale-cancel check in
        // onStartCommand.
        timestamp = intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file at the destination is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            // The ERROR broadcast may carry a null FROM_URI when that extra was missing.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);
        // Checked first, so a cancelled request reports CANCELLED even if a file was returned,
        // unless onStartCommand has reported it already.
        if (cancelled) {
            if (!cancelReported) {
                broadcastCancelled(fromUri, intent);
            }
        }
        else if (downloadedFile != null) {
            String downloadedFilePath = downloadedFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent);
            }
            downloadedIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.example.player.extra.TO_PATH", downloadedFilePath);
            localBroadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with a download.
        if (intent != null && "com.example.player.FileDownloader.action.CANCEL".equals(action = intent.getAction())) {
            String canceledUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            long canceledTimestamp = intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0L);
            boolean matchesCurrent = true;
            // A cancel stamped earlier than the current request is stale: stamp 100 against a
            // running 200 does not match. When either stamp is 0, the check is skipped.
            if (canceledTimestamp != 0L && timestamp != 0L && canceledTimestamp < timestamp) {
                matchesCurrent = false;
            }
            // A cancel request without a URI cancels the current download unconditionally
            if (canceledUri == null || (canceledUri.length() > 0 && canceledUri.equals(fromUri) && matchesCurrent)) {
                // Set before cancelled, so a worker that sees cancelled leaves the report to this.
                cancelReported = true;
                cancelled = true;
                if (currentTask != null) {
                    currentTask.cancelled = true;
                }
                broadcastCancelled(fromUri, intent);
                // Stops the whole service, not just this start request, so onDestroy follows.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, which skips the
        // CANCEL copies.
        return super.onStartCommand(intent, flags, startId);
    }
}
