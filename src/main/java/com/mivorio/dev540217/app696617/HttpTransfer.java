package com.mivorio.dev540217.app696617;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** HTTP GET transfers for the downloader. */
public class HttpTransfer {
    public interface ProgressCallback {
        /** Told the bytes written so far after each block; returning true stops the transfer. */
        boolean reportProgress(long bytesTransferred);

        /** Told the size the server announced, before the first block. */
        void addBytes(long bytes);
    }

    /**
     * Opens a GET of url and reads the response status. Throws rather than returning a connection
     * whose answer is not 2xx. acceptHeader and userAgent are sent when not null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) conn.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
        int code = conn.getResponseCode();
        if (code / 100 != 2) {
            String message = "HTTP " + code + " " + conn.getResponseMessage() + ": " + url;
            conn.disconnect();
            throw new IOException(message);
        }
        return conn;
    }

    /** True when the response's MIME type, parameters aside, is one of mimeTypes. */
    public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
        String contentType = conn.getContentType();
        if (contentType == null) return false;
        String mimeType = contentType.split(";")[0].trim();
        for (String type : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType)) return true;
        }
        return false;
    }

    /**
     * Writes the response body to dest through a ".part" file beside it, so dest only ever holds a
     * whole file. A transfer the callback stops, or one that fails, leaves nothing behind.
     */
    public static void downloadToFile(HttpURLConnection conn, File dest, ProgressCallback callback)
            throws IOException {
        File part = new File(dest.getPath() + ".part");
        boolean stopped = false;
        try {
            long length = conn.getContentLengthLong();
            if (length > 0) callback.addBytes(length);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long written = 0;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    stopped = callback.reportProgress(written);
                }
            }
            if (!stopped && !part.renameTo(dest)) throw new IOException("Unable to write " + dest);
        } finally {
            conn.disconnect();
            part.delete();
        }
    }
}
