/*
 * Checks the screen's playlist against the playlist manager service. Each test opens the screen
 * from the root screen through Host, then reads the manager actions that Host.runServices recorded
 * to see whether the list was loaded, expanded or saved. The saved copy is a file in the app's
 * files directory whose first line is a timestamp header, and tests edit that file or restart the
 * screen to steer the next load. The refresh and failure cases run the manager by hand through
 * Robolectric's intent service controller, so an extra or a cancel can be put in before it runs.
 */
package com.mivorio.dev540217.app696617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/** Audio218210's expandable playlist: expanded in the background, saved, loaded back, refreshed. */
@RunWith(RobolectricTestRunner.class)
public class Audio218210PlaylistTest {
    /**
     * Manager intent actions begin with this prefix; managerActions strips it so that a full
     * action compares as a short name such as "LOAD".
     */
    private static final String PREFIX = "com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.action.";

    private ActivityController<Audio218210> controller;
    private Audio218210 screen;

    @Before
    public void openFromRoot() throws Exception {
        Host.start();
        controller = Host.open(Audio218210.class);
        screen = controller.get();
    }

    /** The playlist manager's actions among what the app started. */
    private static java.util.List<String> managerActions() {
        // Host.started holds every action in run order, including those of other services, so
        // filtering keeps only the manager's actions while keeping their order.
        java.util.List<String> actions = new java.util.ArrayList<String>();
        for (String action : Host.started) {
            if (action.startsWith(PREFIX)) {
                actions.add(action.substring(PREFIX.length()));
            }
        }
        return actions;
    }

    private PlaylistAdapter adapter() {
        // Assumes the recycler view holds a PlaylistAdapter; any other adapter fails this cast
        // with a ClassCastException.
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void expandsSavesAndLoadsTheCopyBack() throws Exception {
        // On first open no saved copy exists, so the load is followed by an expand; the expanded
        // list then has six entries.
        assertEquals(java.util.Arrays.asList("LOAD", "EXPAND"), managerActions());
        assertEquals(6, adapter().getItemCount());
        assertEquals("Rising tone", adapter().getItem(4).title);
        assertTrue(screen.getFileStreamPath("Audio218210_playlist.json").exists());
        // Stopping and running services lets the screen's pending work finish before the action
        // log is cleared, so the assertion after the restart sees only the second round of
        // actions.
        controller.stop();
        Host.runServices();
        Host.started.clear();
        controller.restart().start().resume();
        Host.runServices();
        // With a fresh copy on disk, the restart loads it and then saves instead of expanding
        // again.
        assertEquals(java.util.Arrays.asList("LOAD", "SAVE"), managerActions());
        assertEquals(6, adapter().getItemCount());
    }

    @Test
    public void aStaleCopyIsExpandedAgain() throws Exception {
        controller.stop();
        Host.runServices();
        File file = screen.getFileStreamPath("Audio218210_playlist.json");
        // Drops the first line, the timestamp header, and keeps the rest of the saved copy
        // unchanged.
        String body = new String(Files.readAllBytes(file.toPath())).split("\n", 2)[1];
        try (FileWriter out = new FileWriter(file)) {
            // The new header dates the copy 25 hours back, that is 25 × 3600 × 1000 = 90,000,000
            // ms before now, which the test expects the manager to treat as too old.
            out.write("{\"timestamp\":" + (System.currentTimeMillis() - 25L * 3600 * 1000) + "}\n" + body);
        }
        Host.started.clear();
        controller.restart().start().resume();
        Host.runServices();
        assertEquals(java.util.Arrays.asList("LOAD", "EXPAND"), managerActions());
        assertEquals(6, adapter().getItemCount());
    }

    @Test
    public void refreshExpandsWhileTheActionSpins() throws Exception {
        // Refresh is invoked directly; its action view stays expanded as a busy marker until the
        // services run.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.runServices();
        // Once the expand has run, the action view collapses and the log shows a second EXPAND
        // after the opening LOAD and EXPAND.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(java.util.Arrays.asList("LOAD", "EXPAND", "EXPAND"), managerActions());
        assertEquals(6, adapter().getItemCount());
    }

    @Test
    public void anEntryThatCannotBeExpandedLeavesTheListUsable() throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The expand intent is taken from the started queue before Host.runServices can run it, so
        // the test can run it itself with a changed extra.
        Intent expand = shadowOf(screen.getApplication()).getNextStartedService();
        // The titles stand in for the files, so "More tones" names no playlist file.
        expand.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218210_track_titles);
        org.robolectric.Robolectric.buildIntentService(Audio218210_PlaylistManager.class, expand)
                .create().handleIntent();
        // Runs anything the failed expand started before the status is read.
        Host.runServices();
        // The failure is kept as a status, yet the refresh indicator still collapses, the six
        // earlier entries stay, and Play still starts the audio service.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio218210_PlaylistManager.readStatus(screen));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, adapter().getItemCount());
        screen.findViewById(R.id.play).performClick();
        Host.runServices();
        assertTrue(Host.audioService.isPlaying());
    }

    @Test
    public void aCancelBeforeTheExpandIsReportedOnce() throws Exception {
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        Intent expand = shadowOf(screen.getApplication()).getNextStartedService();
        IntentServiceController<Audio218210_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio218210_PlaylistManager.class, expand).create();
        // The cancel reaches the same service instance through onStartCommand before handleIntent
        // runs, so the expand sees the cancel from its very start.
        manager.get().onStartCommand(new Intent(Audio218210_PlaylistManager.ACTION_CANCEL), 0, 1);
        // Broadcasts are counted only from here, so the single one required below is the one sent
        // while the expand is handled.
        int before = shadowOf(screen.getApplication()).getBroadcastIntents().size();
        manager.handleIntent();
        java.util.List<Intent> sent = shadowOf(screen.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size() - before);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio218210_PlaylistManager.readStatus(screen));
    }
}
