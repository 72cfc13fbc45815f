/*
 * Downloads one URI per queued intent to a file on the IntentService worker thread and reports
 * each stage as a broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. onHandleIntent
 * reads the request extras and calls downloadFile. downloadFile resolves the destination, holds a
 * wifi lock, opens the connection through HttpTransfer and streams into the file with a fresh
 * DownloadProgressListener. CANCEL intents are handled in onStartCommand on the main thread. It
 * sets cancelled and the listener's stopped flag, which reportProgress returns to HttpTransfer on
 * its next call. That cross-thread sharing is why sourceUri, cancelled and stopped are volatile.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Replaced for each download in downloadFile; onStartCommand and onDestroy reach through it to
     * set stopped on the download in flight.
     */
    DownloadProgressListener progressListener;
    /**
     * URI of the request being handled, written in onHandleIntent and compared in onStartCommand
     * to match a CANCEL to the current download.
     */
    private volatile String sourceUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running transfer, so the next progress report returns
        // true and onHandleIntent reports CANCELLED instead of DOWNLOADED.
        this.cancelled = true;
        if(progressListener != null) {
            progressListener.stopped = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the destination file on success or when an existing file is kept. Returns null for
     * null arguments or after an IOException, which also sends ERROR. Throws
     * IllegalArgumentException when a directory target yields no file name.
     */
    private File downloadFile(String uriString, String filePathString, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting) {
        if(uriString == null || filePathString == null) {
            return null;
        }

        File destFile = new File(filePathString);
        boolean isDir = destFile.isDirectory();
        if(isDir) {
            // For a directory target the name comes from the URI, e.g. a URI ending in song.mp3
            // with directory Music gives Music/song.mp3.
            String filename = URLUtil.guessFileName(uriString, null, null);
            if(filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename) );
            }
            destFile = new File(destFile, filename);
        }

        // Skips the network and the DOWNLOADING broadcast entirely; onHandleIntent still
        // broadcasts DOWNLOADED for the existing file.
        if(!overwriteExisting && destFile.exists()) {
            return destFile;
        }

        // Keep the wifi radio awake while the download runs.
        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if(wl != null) {
                // Not reference counted, so the single release in finally frees it no matter how
                // often acquire ran.
                wl.setReferenceCounted(false);
                try {
                    // A device that rejects the lock still downloads, just without it.
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String filePath = destFile.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.dev540217.app696617.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", uriString);
            downloadingIntent.putExtra("com.mivorio.dev540217.app696617.extra.TO_PATH", filePath);
            // Sent before the connection opens, carrying the resolved absolute path rather than
            // the requested one.
            sendBroadcast(downloadingIntent);

            // A new listener per download starts with stopped false and a zero byte total.
            progressListener = new DownloadProgressListener(uriString);

            try {
                if(uriString == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection conn = HttpTransfer.openConnection(uriString, acceptHeader, null, 30000, 60000);
                if(conn != null) {
                    if(unacceptableMimeTypes != null && HttpTransfer.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so this lands in the catch
                        // below: ERROR carries this message and null is returned.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpTransfer.downloadToFile(conn, destFile, progressListener);
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(uriString, e.getMessage());
                return null;
            }

            return destFile;
        } finally {
            // Runs on every exit from the try, including the IOException return and any runtime
            // exception from HttpTransfer.
            if(wl != null && wl.isHeld()) {
                wl.release();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while the worker thread is busy with a download.
            if(action != null && action.equals("com.mivorio.dev540217.app696617.FileDownloader.action.CANCEL")) {
                String uriString = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FROM_URI");
                // A CANCEL without a URI stops whatever is current; one with a URI must equal
                // sourceUri, and an empty string matches nothing. For example, with a.mp3
                // downloading, a CANCEL for b.mp3 is ignored.
                if(uriString == null || (uriString.length() > 0 && uriString.equals(this.sourceUri))) {
                    this.cancelled = true;
                    if(progressListener != null) {
                        progressListener.stopped = true;
                    }
                    broadcastCancelled(sourceUri);
                    stopSelf();
                }
            }
        }
        // The CANCEL is still queued to onHandleIntent, which returns on it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is fully handled in onStartCommand.
        if("com.mivorio.dev540217.app696617.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Assigned before validation so the ERROR broadcast below can carry whatever URI was
        // given.
        sourceUri = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev540217.app696617.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing OVERWRITE means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540217.app696617.extra.OVERWRITE", true);

        if(sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Checked first, so a cancelled download reports CANCELLED even if a file was returned. A
        // null result without cancel means downloadFile already sent ERROR.
        if(this.cancelled) {
            broadcastCancelled(sourceUri);
        }
        else if (downloadedFile != null) {
            // AUTOPLAY is only passed through from the request to the DOWNLOADED broadcast.
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
            broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), autoplay);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev540217.app696617.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.mivorio.dev540217.app696617.extra.TO_PATH", toPath);
        downloadedIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloadedIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev540217.app696617.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(errorIntent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev540217.app696617.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", fromUri);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(cancelledIntent);
    }

    /**
     * Broadcasts PROGRESS with the running and total byte counts until stopped, and hands the
     * stopped flag back to HttpTransfer as its return value.
     */
    private final class DownloadProgressListener implements HttpTransfer.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        /**
         * Written from the main thread by onStartCommand and onDestroy, read on the worker thread
         * here.
         */
        volatile boolean stopped;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean reportProgress(long bytesTransferred) {
            if(!stopped) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev540217.app696617.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                progressIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev540217.app696617.extra.PROGRESS_BYTES", bytesTransferred);
                progressIntent.putExtra("com.mivorio.dev540217.app696617.extra.TOTAL_BYTES", totalBytes);
                sendBroadcast(progressIntent);
            }
            // Once stopped, no PROGRESS is sent and true is returned on every call.
            return stopped;
        }

        @Override
        public final void addBytes(long bytes) {
            // Totals accumulate across calls, e.g. addBytes(1000) then addBytes(500) reports a
            // total of 1500.
            totalBytes += bytes;
        }
    }
}
