package com.Telnovio.inc.galau;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

// Downloads the url FROM_URI into the file TO_PATH, one request after the
// other, and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
// ERROR with the extras of the request.  The action CANCEL stops the
// download of its FROM_URI that was asked for before it.
public class FileDownloader extends IntentService
{
    /**
     * Prefix of every extra of a request and of its broadcasts, e.g. EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.Telnovio.inc.galau.extra.";
    private static final String CANCEL = "com.Telnovio.inc.galau.FileDownloader.action.CANCEL";

    // The times at which the cancel of a url was asked for.
    private final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }   // onCreate

    // A cancel is noted at once, as the download it stops holds the queue.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel without TIMESTAMP counts from now. A later cancel of the same url replaces the
        // earlier time.
        if (null != intent && CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }   // onStartCommand

    // Tells whether the download asked for by the request has been cancelled since.
    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Cancelled when a cancel of the url is recorded at or after the request's TIMESTAMP. A
        // request without TIMESTAMP counts as 0, so any recorded cancel stops it. E.g. request
        // 1000, cancel 1500: cancelled. Request 2000: not.
        return null != cancelTime && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }   // isCancelled

    // Makes a broadcast about the request, carrying all its extras.
    private Intent broadcastIntent(Intent request, String what)
    {
        Intent intent = new Intent("com.Telnovio.inc.galau.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go along so receivers can tell which download a broadcast is about.
        intent.putExtras(request);
        return intent;
    }   // broadcastIntent

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes)
    {
        Intent intent = broadcastIntent(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }   // broadcastProgress

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null == intent) return;

        String fromPath = intent.getStringExtra(EXTRA + "FROM_URI");

        // The downloads asked for before this cancel have all been handled now.
        if (CANCEL.equals(intent.getAction())) {
            // Removed only while the recorded time is still this cancel's; a later cancel of the
            // same url stays until its own CANCEL is handled.
            cancelTimes.remove(fromPath, intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            return;
        }

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));

        // Without overwrite, a file that is already there is the download.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            localBroadcastManager.sendBroadcast(broadcastIntent(intent, "DOWNLOADED"));
            return;
        }

        // Checked before any connection is opened; the cancel check in the read loop covers the
        // rest.
        if (isCancelled(intent)) {
            localBroadcastManager.sendBroadcast(broadcastIntent(intent, "CANCELLED"));
            return;
        }

        localBroadcastManager.sendBroadcast(broadcastIntent(intent, "DOWNLOADING"));

        boolean cancelled = false;
        boolean written = false;
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromPath).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (null != accept) connection.setRequestProperty("Accept", accept);

            int responseCode = connection.getResponseCode();
            String type = connection.getContentType();
            // Compared on the media type without parameters, lower-cased: "Text/HTML;
            // charset=utf-8" becomes "text/html", so the list entries must be lower case.
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            // Only 2xx responses are read; any other code ends as ERROR with code and message.
            if (responseCode < 200 || responseCode > 299) {
                errorMessage = "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromPath;
            } else if (null != type && null != unacceptableTypes &&
                       unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                errorMessage = "Unacceptable type " + type + ": " + fromPath;
            } else {
                // An unknown length (-1) is sent as a total of 0.
                long totalBytes = Math.max(0, connection.getContentLength());
                long progressBytes = 0;
                long reportedBytes = 0;
                long reportTime = 0;

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                // From here on the file has been opened for writing, so a cancel or error deletes
                // it below.
                written = true;
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked before each write, so nothing read after the cancel reaches the
                        // file.
                        if (isCancelled(intent)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;

                        // Progress is reported at most twice a second, and at the end.
                        long now = System.currentTimeMillis();
                        // The first chunk is always reported, as reportTime starts at 0.
                        if (now - reportTime >= 500) {
                            reportTime = now;
                            reportedBytes = progressBytes;
                            broadcastProgress(intent, progressBytes, totalBytes);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A last report only when the final bytes were not reported yet; none after a
                // cancel.
                if (!cancelled && reportedBytes != progressBytes) {
                    broadcastProgress(intent, progressBytes, totalBytes);
                }
            }
        } catch (IOException e) {
            // Also reached when closing the streams fails; the partial file is then deleted.
            errorMessage = e.toString();
        } finally {
            if (null != connection) connection.disconnect();
        }

        if (cancelled || null != errorMessage) {
            if (written) file.delete();
            Intent result = broadcastIntent(intent, cancelled ? "CANCELLED" : "ERROR");
            if (!cancelled) result.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
            localBroadcastManager.sendBroadcast(result);
            return;
        }

        localBroadcastManager.sendBroadcast(broadcastIntent(intent, "DOWNLOADED"));
    }   // onHandleIntent

}   // class FileDownloader
