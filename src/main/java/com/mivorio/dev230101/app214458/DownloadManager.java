/*
 * Static-only HTTP downloader. It opens the connection and rejects non-2xx statuses and listed
 * MIME types before touching the target file. It then copies the body buffer by buffer while the
 * listener tracks progress and may cancel, and it always disconnects at the end.
 */
package com.mivorio.dev230101.app214458;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP(S), reporting progress to a {@link DownloadListener} after
 * each buffer. The listener can cancel by returning true from onProgress, which removes the
 * partial file.
 */
final class DownloadManager {

    interface DownloadListener {
        int getBufferSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);
    }

    private DownloadManager() {
    }

    static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; a status outside 200–299, such as 404 or 304,
            // throws before the file is opened, so an existing file at that path is left as it
            // was.
            final int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " for " + url);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before comparing: "text/html; charset=UTF-8" becomes
                // "text/html" and then matches "TEXT/HTML".
                final String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                    }
                }
            }
            // Reported before the body is read; an unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                // getBufferSize must be above zero: reading into a zero-length buffer returns 0,
                // never -1, so the loop would not end.
                final byte[] buffer = new byte[listener.getBufferSize()];
                long bytesSoFar = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    cancelled = listener.onProgress(bytesSoFar);
                }
            }
            // Cancel takes effect before the next read; the partial file is deleted only after
            // try-with-resources has closed it.
            if (cancelled) {
                to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
