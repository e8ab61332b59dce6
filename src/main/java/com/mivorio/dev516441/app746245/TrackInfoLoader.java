package com.mivorio.dev516441.app746245;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (scheme://host:port/7.html) of the SHOUTcast server behind a live
 * stream URL and parses it into TrackMetadata. Servers without that page, such as Icecast,
 * answer with an error status.
 */
public class TrackInfoLoader extends LoaderTask<String, TrackMetadata> {
    /** A v1 server sends the audio stream instead of the page to clients that are not browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Error codes are passed with the requested stream URL: -1 when the page is not a status
     * page, -2 on an I/O failure or timeout, -3 when the HTTP status is not 200. onError is
     * called on the worker thread, before onMetadata.
     */
    public interface FetchCallback {
        /**
         * Called on the main thread unless the task was cancelled.
         *
         * @param m the parsed status, or null when the fetch failed
         */
        void onMetadata(TrackMetadata m);

        void onError(String url, int errorCode);
    }

    private final FetchCallback callback;

    public TrackInfoLoader(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onError(streamUrl, -3);
                return null;
            }
            TrackMetadata metadata = TrackMetadata.parse(HttpFetcher.readText(connection.getInputStream(), 0), streamUrl);
            if (metadata == null) {
                callback.onError(streamUrl, -1);
            }
            return metadata;
        } catch (IOException e) {
            callback.onError(streamUrl, -2);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
