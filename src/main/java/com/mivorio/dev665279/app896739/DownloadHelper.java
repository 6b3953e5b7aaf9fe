/*
 * Fetches a web resource into a file in three steps. openConnection sets headers and timeouts and
 * connects; hasUnacceptableType lets the caller reject the response by content type; and download
 * streams the body to a file through a ProgressCallback, which sizes the buffer, learns the total
 * and can cancel. download always disconnects the connection it is given.
 */
package com.mivorio.dev665279.app896739;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

public class DownloadHelper {

    public interface ProgressCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true when the download is cancelled.
         */
        boolean reportProgress(long progressBytes);
    }

    /**
     * Connects to an http(s) URL with the given request headers (or none), following redirects;
     * null for any other kind of URL.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Schemes such as file: give another connection type and are turned down with null, so
        // callers must check for it.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setInstanceFollowRedirects(true);
        // Timeouts and headers must be set before connect(), after which they can no longer
        // change.
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        conn.connect();
        return conn;
    }

    /**
     * True when the content type starts with one of the given types.
     */
    public static boolean hasUnacceptableType(HttpURLConnection conn, Collection<String> unacceptableTypes) {
        String contentType = conn.getContentType();
        if (contentType != null) {
            for (String type : unacceptableTypes) {
                // The content type is lower-cased before comparing, so the list must hold
                // lower-case prefixes; for example, "Text/HTML; charset=utf-8" matches
                // "text/html".
                if (contentType.toLowerCase().startsWith(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the response to the file, reporting the bytes so far after each read. A cancelled
     * or failed download leaves no file behind.
     */
    public static void download(HttpURLConnection conn, File file, ProgressCallback callback) throws IOException {
        // getContentLength gives -1 when the server sends no length, and the callback receives
        // that value as it is.
        callback.setTotalBytes(conn.getContentLength());
        byte[] buffer = new byte[callback.getBufferSize()];
        long progress = 0;
        boolean complete = false;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                progress += count;
                if (callback.reportProgress(progress)) {
                    // Returning here leaves complete false, so the finally block deletes the
                    // partial file.
                    return;
                }
            }
            complete = true;
        } finally {
            conn.disconnect();
            // try-with-resources has closed both streams before this block runs, so the file can
            // be deleted. A read or write exception also ends up here and removes the file.
            if (!complete) {
                file.delete();
            }
        }
    }
}
