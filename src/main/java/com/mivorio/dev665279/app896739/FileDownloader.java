/*
 * Runs file downloads one after another on the IntentService worker thread and announces each
 * stage as a local broadcast. Each stage broadcast carries the start intent's extras. A start
 * intent names a source URI and a target path, and downloadFile resolves the file, holds a Wi-Fi
 * lock and hands the transfer to DownloadHelper with a ProgressReporter. Cancel intents are acted
 * on in onStartCommand on the main thread. It sets volatile flags that the worker reads, and the
 * reporter's own flag is returned from each progress report. cancelReported lets onHandleIntent
 * skip a second cancelled broadcast after the transfer returns.
 */
package com.mivorio.dev665279.app896739;

import android.app.IntentService;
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
     * Set in onCreate, and every broadcast goes through it, so only receivers inside this app's
     * process get them.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The current download's URI and timestamp are written on the worker thread and compared by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked by onHandleIntent after downloadFile
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * True once onStartCommand has already sent the cancelled broadcast, so the worker does not
     * send a second one.
     */
    private volatile boolean cancelReported;
    /**
     * A new instance is made for each download, and onStartCommand and onDestroy flip its flag to
     * stop a running transfer.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        // The name given to IntentService is used for its worker thread.
        super("FileDownloader");
    }

    /**
     * Only FROM_URI and TO_PATH are required. A missing TIMESTAMP reads as 0, and a missing
     * OVERWRITE reads as true.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev665279.app896739.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev665279.app896739.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev665279.app896739.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev665279.app896739.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev665279.app896739.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev665279.app896739.extra.OVERWRITE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev665279.app896739.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev665279.app896739.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev665279.app896739.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev665279.app896739.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev665279.app896739.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev665279.app896739.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev665279.app896739.extra.ERROR_MESSAGE";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev665279.app896739.FileDownloader.broadcast.PROGRESS";
    /**
     * A cancel intent may carry FROM_URI and TIMESTAMP to target one download. Without FROM_URI it
     * cancels whatever is running.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev665279.app896739.FileDownloader.action.CANCEL";

    @Override
    protected void onHandleIntent(Intent intent) {
        // super.onStartCommand still queues cancel intents, so they reach the worker and must be
        // dropped here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Handled in onStartCommand
            return;
        }
	    // Stored in fields rather than locals so a cancel arriving on the main thread can match
	    // the running download.
	    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
	    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
	    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
	    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
	    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
	    // Without a source or target nothing is fetched, and the error broadcast may carry a null
	    // FROM_URI.
	    if (fromUri == null || toPath == null) {
	        broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence over a returned file; a null file means an error was
            // already broadcast. A cancel request was already reported by onStartCommand.
            if (cancelled) {
                if (!cancelReported) {
                    broadcastCancelled(fromUri, intent);
                }
            } else if (file != null) {
                downloaded(fromUri, file.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if(progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                // A cancel is ignored only when both timestamps are set and the cancel's is older.
                // For example, a download stamped 1000 ignores a cancel stamped 900 but obeys
                // 1000, 1200 or 0.
                boolean timestampValid = (cancelTimestamp == 0 || timestamp == 0 ||
                                          cancelTimestamp >= timestamp);
                // An empty FROM_URI never matches. A null FROM_URI matches unconditionally.
                if(fromUri == null ||
                   (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                    // Set first, so a worker that sees cancelled also sees that it was reported.
                    cancelReported = true;
                    cancelled = true;
                    if(progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // Reports the running download's URI, not the request's, so a null-URI cancel
                    // still names what it stopped.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file after a transfer, and also when the transfer was skipped because the
     * file exists and overwrite is false. On an IOException it broadcasts an error and returns
     * null.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File file = null;
	    if (fromUri != null && toPath != null) {
	        file = new File(toPath);
            // A directory target gets a name guessed from the URL. For example,
            // ".../files/report.pdf" into "/sdcard/Download" gives "/sdcard/Download/report.pdf".
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    file = new File(file, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // When the file exists and overwrite is false, nothing is fetched but the file is
            // still returned and later reported as downloaded.
            if (overwrite || !file.exists()) {

        		// Keep Wi-Fi awake while the download runs.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        		try {
        			if (wifiLock != null) {
        		        // With reference counting off, the single release in finally frees the
        		        // lock however many times it was acquired.
        		        wifiLock.setReferenceCounted(false);
        				try {
        					// A failed acquire is only logged, and the download goes ahead without
        					// the lock.
        					wifiLock.acquire();
        				} catch(UnsupportedOperationException e) {
        					e.printStackTrace();
        				}
        			}

        			String filePath = file.getAbsolutePath();
        			// Announced before the connection opens, with the resolved absolute path
        			// replacing the requested TO_PATH.
        			downloading(fromUri, filePath, originalIntent);
	                progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                    HttpURLConnection conn = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    // A null connection skips the transfer, yet the file is still returned.
                    if (conn != null) {
                        // Rejection is raised as FileNotFoundException so the IOException handler
                        // below sends the error broadcast.
                        if (unacceptableMimeTypes != null && DownloadHelper.hasUnacceptableType(conn, unacceptableMimeTypes)) {
                            // Provided URL had unacceptable MIME type.
                            conn.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
        	            DownloadHelper.download(conn, file, progressReporter);
                    }
        		} catch(IOException e) {
        			e.printStackTrace();

                    // The message comes from the exception and may be null.
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                    return null;
                } finally {
        			// Runs on every exit, including the early return after an error.
        			if (wifiLock != null && wifiLock.isHeld()) {
        		        wifiLock.release();
        			}
        		}
            }
        }

        return file;
	}

    /**
     * Each broadcast helper copies the original extras first and then puts its own, so same-named
     * keys such as EXTRA_TO_PATH carry the new value.
     */
    private void downloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void downloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays byte counts from DownloadHelper as progress broadcasts, and reports back whether the
     * download was cancelled.
     */
    final class ProgressReporter implements DownloadHelper.ProgressCallback {
        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer of 5% of the file size, but at least 2MB
            return Math.max((int) ((double) totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Progress stops being broadcast once cancelled, and the returned flag tells the
            // caller to stop.
            if(!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        /**
         * Written on the main thread by onStartCommand and onDestroy and read on the worker, hence
         * volatile.
         */
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
    }
}
