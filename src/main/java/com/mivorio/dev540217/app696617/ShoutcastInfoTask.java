package com.mivorio.dev540217.app696617;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the status page (/7.html) of a SHOUTCAST v1 server for one stream URL, then hands the
 * status to its listener: execute(streamUrl). A failed lookup reports its error, then
 * TrackInfo2.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask {
    private static final int ERROR_UNREACHABLE = -1;
    private static final int ERROR_NOT_STATUS = -3;
    private static final int TIMEOUT_MS = 10000;

    private final ItemCallbacks.LoadListener listener;
    private String streamUrl;

    public ShoutcastInfoTask(ItemCallbacks.LoadListener listener) {
        this.listener = listener;
    }

    /** Returns the TrackInfo2 read, or the error code as an Integer. */
    @Override
    protected Object doInBackground(Object... params) {
        streamUrl = (String) params[0];
        String page;
        try {
            page = fetchStatusPage(streamUrl);
        } catch (IOException e) {
            return ERROR_UNREACHABLE;
        }
        TrackInfo2 info = parseStatusLine(bodyOf(page));
        if (info == null) {
            return ERROR_NOT_STATUS;
        }
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackInfo2) {
            listener.onLoaded((TrackInfo2) result);
        } else {
            // The error comes first, then the no-info result, so the listener can remember the
            // failed stream before it shows the item without stream details.
            listener.onError(streamUrl, (Integer) result);
            listener.onLoaded(TrackInfo2.empty());
        }
    }

    /** GETs scheme://host:port/7.html of the stream; the server only answers browsers with it. */
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The text inside <body>…</body>, or the whole page when it has no body tag. */
    private static String bodyOf(String page) {
        String lower = page.toLowerCase(Locale.ROOT);
        int open = lower.indexOf("<body");
        if (open < 0) {
            return page.trim();
        }
        int start = lower.indexOf('>', open) + 1;
        int end = lower.indexOf("</body", start);
        return page.substring(start, end < 0 ? page.length() : end).trim();
    }

    /**
     * Parses currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
     * songtitle; the song title is everything after the sixth comma. Null if the text is not
     * such a line.
     */
    private static TrackInfo2 parseStatusLine(String line) {
        String[] parts = line.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2(parts[6]);
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.online = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
