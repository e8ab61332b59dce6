package com.mivorio.dev516441.app746245;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader, and the reading of a response body or a file as text.
 */
final class HttpFetcher {
    /**
     * Told about a transfer made by downloadToFile.
     */
    interface TransferListener {
        /**
         * The length the server announced, or 0 when it is unknown.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Called each time another getBufferSize() bytes have arrived, and once at the end.
         *
         * @return true to cancel the transfer
         */
        boolean onProgress(long downloadedBytes);

        /**
         * The number of bytes between progress calls.
         */
        int getBufferSize();
    }

    private static final int MAX_REDIRECTS = 5;

    private HttpFetcher() {
    }

    /**
     * Opens a GET connection and follows up to MAX_REDIRECTS redirects, also between http and
     * https, which HttpURLConnection does not follow by itself.
     *
     * @param acceptHeader      the Accept header, or null for none
     * @param requestProperties more request headers, or null for none
     * @return the connection to the final URL, with its response code read
     * @throws IOException when the server cannot be reached, a redirect has no Location, there
     *                     are too many redirects, or the response code is 400 or above
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> requestProperties,
                                            int connectTimeout, int readTimeout) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                conn.setRequestProperty("Accept", acceptHeader);
            }
            if (requestProperties != null) {
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    conn.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) {
                    throw new IOException("Redirect without a location: " + target);
                }
                if (redirects >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + url);
                }
                // A relative location is resolved against the URL that sent it
                target = new URL(target, location);
            } else if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                String message = "HTTP " + code + " " + conn.getResponseMessage() + ": " + target;
                conn.disconnect();
                throw new IOException(message);
            } else {
                return conn;
            }
        }
    }

    /**
     * True when the response's media type, without parameters such as charset, equals one of the
     * types, ignoring case. False when the response has no content type.
     */
    static boolean matchesContentType(HttpURLConnection conn, Collection<String> types) {
        String contentType = conn.getContentType();
        if (contentType == null) {
            return false;
        }
        int i = contentType.indexOf(';');
        if (i >= 0) {
            contentType = contentType.substring(0, i);
        }
        contentType = contentType.trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to the file. The body goes to a ".part" file beside it, which
     * replaces the file only once the body is complete, so a cancelled or failed transfer leaves
     * any earlier file as it was and never a partial one. A cancel returns normally. The
     * connection is disconnected at the end.
     */
    static void downloadToFile(HttpURLConnection conn, File file, TransferListener listener) throws IOException {
        long totalBytes = 0;
        String length = conn.getHeaderField("Content-Length");
        if (length != null) {
            try {
                totalBytes = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                totalBytes = 0;
            }
        }
        listener.setTotalBytes(totalBytes);
        int step = listener.getBufferSize();

        File partFile = new File(file.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            in = conn.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[8192];
            long downloadedBytes = 0;
            long reportedBytes = 0;
            boolean cancelled = false;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                downloadedBytes += count;
                if (downloadedBytes - reportedBytes >= step) {
                    reportedBytes = downloadedBytes;
                    if (listener.onProgress(downloadedBytes)) {
                        cancelled = true;
                        break;
                    }
                }
            }
            out.close();
            out = null;
            if (!cancelled) {
                if (!partFile.renameTo(file)) {
                    throw new IOException("Unable to rename " + partFile + " to " + file);
                }
                complete = true;
                listener.onProgress(downloadedBytes);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The transfer's own result is what counts
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // The transfer's own result is what counts
                }
            }
            if (!complete) {
                partFile.delete();
            }
            conn.disconnect();
        }
    }

    /**
     * Reads the stream as UTF-8 text, at most maxBytes of it (all of it when maxBytes is 0), and
     * closes it.
     */
    static String readText(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((maxBytes == 0 || bytes.size() < maxBytes) && (count = in.read(buffer, 0,
                    maxBytes == 0 ? buffer.length : Math.min(buffer.length, maxBytes - bytes.size()))) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}
