/*
 * Checks the track info dialog for the live stream row, which is opened through the screen's
 * context menu handler with a menu item whose id is the row. When a test needs a status page, a
 * local HTTP server on port 8000 serves it. A progress dialog shows while the lookup runs, and the
 * info dialog replaces it. The screen remembers a stream whose page could not be read and skips
 * the lookup for it the next time.
 */
package com.mivorio.dev540217.app696617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Track info on Audio218210's live stream entry (a packaged track's tags: AllScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio218210TrackInfoTest {
    /**
     * Row index of "Live stream" in the six-entry playlist.
     */
    private static final int LIVE_STREAM = 3;

    private Audio218210 screen;
    private HttpServer server;

    @Before
    public void openFromRoot() throws Exception {
        Host.start();
        screen = Host.open(Audio218210.class).get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Chooses "Track info" in a row's context menu, and waits for the info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Host.await runs the looper and the started services for up to five seconds, until the
        // latest dialog is no longer the progress dialog.
        Host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view in the dialog reads as empty, so an assertion can tell a hidden field from
        // a shown one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void showsALiveStreamsStatusPage() throws Exception {
        // The fixed port matches the entry's stream URL, localhost:8000, so the lookup reaches
        // this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,9,50,4,128,Night Radio - Song</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Dialog dialog = trackInfo(LIVE_STREAM);
        // The dialog joins its lines with the platform line separator, so the expected text is
        // built with it too.
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Night Radio - Song", text(dialog, R.id.title_text));
        // Traced from the page's numbers: 5 listeners now out of 4 unique, a peak of 9, a maximum
        // of 50 and 128 kbit/s; the text after the sixth comma becomes the song line.
        assertEquals("The stream is online" + nl + "Listeners: 5 of 4" + nl + "Peak listeners: 9" + nl
                + "Maximum listeners: 50" + nl + "Bitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void anUnreachableStreamIsRememberedAndNotFetchedAgain() throws Exception {
        // No server runs here, so the lookup fails and the dialog falls back to the entry's own
        // title and description.
        Dialog dialog = trackInfo(LIVE_STREAM);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals("A SHOUTcast stream served on this machine at port 8000.", text(dialog, R.id.description_text));
        assertEquals("http://localhost:8000/stream", screen.lastBadHtml);
        dialog.dismiss();
        // After the dialog is dismissed the same entry is chosen again; because its URL is kept in
        // lastBadHtml, no progress dialog appears and no task is kept.
        screen.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(LIVE_STREAM);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        Host.runServices();
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(null, screen.trackInfoTask);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/7.html", exchange -> {
            // The handler holds the request for two seconds, so the lookup is still in flight when
            // the progress dialog is cancelled.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // The lookup was cancelled.
            }
            exchange.close();
        });
        server.start();
        RoboMenuItem item = new RoboMenuItem(LIVE_STREAM);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TrackInfoTask task = screen.trackInfoTask;
        progress.cancel();
        // Idling delivers the cancel to the dialog's listener, which is expected to cancel the
        // task.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
    }
}
