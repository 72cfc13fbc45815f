/*
 * Runs the stream info task directly against a local HTTP server and records what it reports to
 * its listener. The task is given a stream URL ending in /stream but requests /7.html on the same
 * host and port. It reads one comma-separated status line from the page and calls onLoaded with
 * the parsed numbers, or onError with the URL and a negative code. Each test waits for the
 * background work, then idles the main looper so the listener call is delivered before the Result
 * is checked.
 */
package com.mivorio.dev540217.app696617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    /**
     * Set by the server's handler from the request, so a test can check the header the task sends.
     */
    private String userAgent;

    /** What the stream lookup told its listener. */
    private static class Result implements ItemCallbacks.LoadListener {
        TrackInfo2 info;
        String errorText;
        int errorCode;

        @Override
        public void onLoaded(TrackInfo2 info) {
            this.info = info;
        }

        @Override
        public void onError(String text, int code) {
            errorText = text;
            errorCode = code;
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves /7.html on 127.0.0.1 with the status and body given; returns a stream URL there. */
    private String serve(final int status, final String page) throws Exception {
        // Each test makes its own server on a free port, and stopServer stops it after the test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private Result lookUp(String streamUrl) throws Exception {
        Result result = new Result();
        ShoutcastInfoTask task = new ShoutcastInfoTask(result);
        task.execute(streamUrl);
        // get waits for the background work; the listener runs on the main looper, which the next
        // line idles.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void statusLineIsParsed() throws Exception {
        // Commas inside the song title survive: the six numbers come first, and everything after
        // the sixth comma is the title.
        String url = serve(200, "<html><head></head><body>12,1,30,100,9,128,Artist, Name - Song</body></html>");
        Result result = lookUp(url);
        assertNull(result.errorText);
        // The fields map in order: current listeners, online flag, peak, maximum, unique
        // listeners, bitrate.
        assertEquals(12, result.info.currentListeners);
        assertEquals(1, result.info.online);
        assertEquals(30, result.info.peakListeners);
        assertEquals(100, result.info.maxListeners);
        assertEquals(9, result.info.uniqueListeners);
        assertEquals(128, result.info.bitrate);
        assertEquals("Artist, Name - Song", result.info.getSongTitle());
        assertEquals("Mozilla/5.0", userAgent);
    }

    @Test
    public void httpErrorGivesMinusOne() throws Exception {
        String url = serve(404, "not found");
        Result result = lookUp(url);
        // On an HTTP error the listener gets the shared empty info object as well as the error
        // with the URL.
        assertSame(TrackInfo2.empty(), result.info);
        assertEquals(url, result.errorText);
        assertEquals(-1, result.errorCode);
    }

    @Test
    public void closedPortGivesMinusOne() throws Exception {
        // Binding to port 0 and closing at once gives a port with nothing listening, so the
        // connection fails.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        String url = "http://127.0.0.1:" + port + "/stream";
        Result result = lookUp(url);
        assertEquals(url, result.errorText);
        assertEquals(-1, result.errorCode);
    }

    @Test
    public void pageThatIsNoStatusLineGivesMinusThree() throws Exception {
        // A page that is not a status line gives a different code from a request that failed.
        String url = serve(200, "<html><body>SHOUTcast Administrator</body></html>");
        Result result = lookUp(url);
        assertEquals(url, result.errorText);
        assertEquals(-3, result.errorCode);
    }
}
