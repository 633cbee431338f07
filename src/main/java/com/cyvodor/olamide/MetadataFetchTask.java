package com.cyvodor.olamide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the 7.html page of its server (scheme, host and port of the
 * stream URL). A failed query is reported to the callbacks from the background thread, and the
 * info then opens with ShoutcastInfo.empty().
 */
public class MetadataFetchTask extends AsyncTaskBase<String, Void, ShoutcastInfo> {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;
    private final MetadataRemoteCallbacks callbacks;

    public MetadataFetchTask(MetadataRemoteCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        String url = urls[0];
        try {
            URL streamUrl = new URL(url);
            return ShoutcastInfo.parse(readPage(new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html")));
        } catch (IOException | RuntimeException e) {
            // cancel(true) interrupts the query; that says nothing about the server.
            if (!isCancelled()) {
                callbacks.onFetchFailed(url);
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
        callbacks.onFetched(shoutcastInfo != null ? shoutcastInfo : ShoutcastInfo.empty());
    }

    /**
     * Shoutcast servers answer a client without a browser user agent with the stream itself, so
     * the request names one; the read also stops after MAX_PAGE_BYTES.
     */
    private static String readPage(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + pageUrl);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
