/*
 * Downloads one URI to a file path per queued intent, broadcasting DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED locally, each carrying the request's extras plus result extras.
 * As an IntentService, onHandleIntent runs requests one at a time on a worker thread.
 * onStartCommand sees cancel intents at once on the main thread. While a download runs, fromUri,
 * timestamp and progressListener describe it, so a cancel can be matched against them. A match
 * sets the volatile cancelled flags on the service and listener. The listener hands its flag back
 * through onProgress during the transfer, and onHandleIntent checks the service flag afterwards.
 */
package com.mivorio.dev230101.app214458;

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
     * Passed to DownloadManager.download: it turns each progress report into a broadcast and
     * returns its cancelled flag to the caller.
     */
    final class DownloadProgressListener implements DownloadManager.DownloadListener {
        /**
         * Volatile because onStartCommand and onDestroy set it on the main thread while the worker
         * thread reads it in onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        /**
         * Stays 0 until setTotalBytes is called, so early progress broadcasts report a total of 0.
         */
        private long totalBytes;

        @Override
        public final int getBufferSize() {
            // For example, 100 MiB gives 5 MiB, 10 MiB gives the 2 MiB floor, and an unset total
            // of 0 also gives 2 MiB.
            // five percent of the total size, but no less than 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts go out, but true is still returned on
            // every call.
            if (!this.cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev230101.app214458.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    // The request's extras are copied first, so the FROM_URI, PROGRESS_BYTES and
                    // TOTAL_BYTES written below replace any same-named keys from the request.
                    progressIntent.putExtras(this.intent.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", this.fromUri);
                progressIntent.putExtra("com.mivorio.dev230101.app214458.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.mivorio.dev230101.app214458.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Replaced for each download and read by onStartCommand and onDestroy to flag the running
     * transfer as cancelled.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * Written on one thread and read on another, hence volatile. Once set, nothing in this class
     * clears it again.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Assigned in onCreate, which runs before any intent is handled, and used by every broadcast.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is acted on in onStartCommand. Its queued copy is no download.
        if ("com.mivorio.dev230101.app214458.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Recorded before the download starts, so a cancel arriving meanwhile can be compared with
        // it. A missing timestamp is stored as 0.
        this.fromUri = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev230101.app214458.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app214458.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214458.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The flag is checked before the result, so a cancelled download reports CANCELLED even
        // when a file came back. A null file here means downloadFile has already broadcast an
        // error.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (file != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev230101.app214458.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", this.fromUri);
            downloadedIntent.putExtra("com.mivorio.dev230101.app214458.extra.TO_PATH", file.getAbsolutePath());
            this.broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, is just passed on.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        if (action != null && action.equals("com.mivorio.dev230101.app214458.FileDownloader.action.CANCEL")) {
            String cancelUri = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FROM_URI");
            long cancelTimestamp = intent.getLongExtra("com.mivorio.dev230101.app214458.extra.TIMESTAMP", 0);
            // a cancel request older than the running download does not apply to it
            boolean appliesToCurrent = !(cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp);
            // A cancel without FROM_URI stops whatever is running. An empty URI matches nothing,
            // and any other URI must equal the running one and pass the timestamp check.
            if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && appliesToCurrent)) {
                this.cancelled = true;
                if (this.progressListener != null) {
                    this.progressListener.cancelled = true;
                }
                // Uses the running download's URI, which is null if nothing has started yet.
                broadcastCancelled(this.fromUri, intent);
                // Stopping leads to onDestroy, which sets the same flags again.
                stopSelf();
            }
        }
        // The parent queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Any transfer still running sees the flag through onProgress and can stop.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null) {
            if (toPath != null) {
                File file = new File(toPath);
                // For a directory target, the name is guessed from the URI. The
                // IllegalArgumentException below is not caught here and leaves onHandleIntent.
                if (file.isDirectory()) {
                    String guessFileName = URLUtil.guessFileName(fromUri, null, null);
                    if (guessFileName != null) {
                        file = new File(file, guessFileName);
                    } else {
                        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                    }
                }
                // With overwrite off and the file present, nothing is downloaded and the existing
                // file is returned, so DOWNLOADED is still broadcast for it.
                if (overwrite || !file.exists()) {
                    // A full Wi-Fi lock is held only while the transfer runs, and the finally
                    // block releases it.
                    WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Appforge-FileDownloader");
                    try {
                        if (wifiLock != null) {
                            // Not reference counted, so the single release in the finally block
                            // frees it however acquire went.
                            wifiLock.setReferenceCounted(false);
                            try {
                                wifiLock.acquire();
                            } catch (UnsupportedOperationException e) {
                                e.printStackTrace();
                            }
                        }
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev230101.app214458.FileDownloader.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            downloadingIntent.putExtras(intent.getExtras());
                        }
                        downloadingIntent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev230101.app214458.extra.TO_PATH", file.getAbsolutePath());
                        this.broadcastManager.sendBroadcast(downloadingIntent);
                        // The field is set before download starts, so onStartCommand can reach
                        // this listener mid-transfer. It gets its own copy of the request intent.
                        this.progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                        DownloadManager.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
                        // Returned even after a cancel, because the caller decides on the
                        // cancelled flag rather than on this value.
                        return file;
                    } catch (IOException e) {
                        e.printStackTrace();
                        broadcastError(fromUri, e.getMessage(), intent);
                    } finally {
                        if (wifiLock != null && wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                } else {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * The request's extras are copied from the intent, then FROM_URI and ERROR_MESSAGE are set
     * over them.
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev230101.app214458.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev230101.app214458.extra.ERROR_MESSAGE", message);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Can run on the main thread from onStartCommand and on the worker thread from onHandleIntent.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev230101.app214458.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent);
        }
        cancelledIntent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(cancelledIntent);
    }
}
