package com.cyvodor.olamide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HttpURLConnection, reporting its size and progress to a
 * {@link Listener} that can stop it.
 */
public final class HttpDownloader {
    public interface Listener {
        /**
         * The number of bytes between two progress reports.
         */
        int getNotifyThreshold();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long elapsedBytes);

        /**
         * The length the server announced, or 0 when unknown.
         */
        void setTotalBytes(long size);
    }

    private static final int TIMEOUT_MILLIS = 30000;
    private static final int BUFFER_SIZE = 16 * 1024;

    private HttpDownloader() {
    }

    /**
     * Throws IOException for a failed connection, an HTTP status other than 2xx, a Content-Type in
     * unacceptableMimeTypes, or a failed write; the partial file is removed then, and also when the
     * listener stops the download (which then returns normally).
     */
    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Listener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage()
                        + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            long totalBytes = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Math.max(Long.parseLong(length.trim()), 0);
                } catch (NumberFormatException ignored) {
                    // Unknown length
                }
            }
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean stopped;
            try {
                stopped = copy(connection.getInputStream(), file, listener);
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns true when the listener stopped the copy. Progress is reported each time the threshold
     * is passed and once more at the end.
     */
    private static boolean copy(InputStream in, File file, Listener listener) throws IOException {
        long elapsed = 0;
        long reported = 0;
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                elapsed += count;
                if (listener != null && elapsed - reported >= listener.getNotifyThreshold()) {
                    reported = elapsed;
                    if (listener.onProgress(elapsed)) {
                        return true;
                    }
                }
            }
        }
        return listener != null && elapsed != reported && listener.onProgress(elapsed);
    }
}
