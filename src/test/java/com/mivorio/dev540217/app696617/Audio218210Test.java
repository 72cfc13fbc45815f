/*
 * Drives the first playlist screen as a user would, through Host, which binds the screen to one
 * AudioService instance and runs the services the screen starts. Most tests click a view or a menu
 * item, call Host.runServices so that started intents reach the service, then check both the
 * service's state and the screen's views. The media player shadow treats each track as one second
 * long, which fixes the times and the seek bar range these tests expect.
 */
package com.mivorio.dev540217.app696617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The jobs of the first screen, opened from the root screen as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio218210Test {
    private ActivityController<Audio218210> controller;
    private Audio218210 screen;

    @Before
    public void openFromRoot() throws Exception {
        Host.start();
        controller = Host.open(Audio218210.class);
        screen = controller.get();
    }

    private String text(int id) {
        // Only ids of TextViews may be passed; the text is compared as a plain string.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Every click is followed by running services, because the screen acts through started intents
     * that do nothing until Host.runServices hands them on.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.runServices();
    }

    @Test
    public void showsItsPlaylist() {
        // The rows are reached through the first child of the view with id recycler, so child 0 of
        // that container is the first playlist entry.
        ViewGroup list = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView)
                screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(6, adapter.getItemCount());
        assertEquals("Low tone", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Adapter positions count from zero: index 3 is the live stream and index 5 is the last of
        // the six entries.
        assertEquals("Live stream", adapter.getItem(3).title);
        assertEquals("Falling tone", adapter.getItem(5).title);
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        ViewGroup list = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        // Row 1 is the second entry, "High tone".
        list.getChildAt(1).performClick();
        Host.runServices();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("High tone", text(R.id.track_title));
        // The one-second track (TRACK_MILLIS = 1000) shows "0:01" as its total time, and the seek
        // bar's maximum is the track length in milliseconds.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // While a track plays, Pause is shown and Play is hidden; pausing swaps them back.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlButtons() throws Exception {
        click(R.id.play);
        assertTrue(Host.audioService.isPlaying());
        // Play with no track chosen starts the first entry; next and then previous each move one
        // entry.
        assertEquals("Low tone", Host.audioService.getNowPlayingText());
        click(R.id.next);
        assertEquals("High tone", Host.audioService.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Low tone", Host.audioService.getNowPlayingText());
        click(R.id.pause);
        assertTrue(Host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(Host.audioService.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.runServices();
        assertTrue(Host.audioService.isStopped());
    }

    @Test
    public void aTrackPastTheEndStopsThePlayer() throws Exception {
        click(R.id.play);
        // Index 99 lies past the six entries, so the service is expected to stop rather than play;
        // a pause sent while stopped leaves the position at -1.
        Intent play = new Intent(Host.audioService.getPlayAction())
                .putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", 99);
        Host.audioService.onStartCommand(play, 0, 1);
        assertTrue(Host.audioService.isStopped());
        Host.audioService.onStartCommand(new Intent(Host.audioService.getPauseAction()), 0, 1);
        assertEquals(-1, Host.audioService.getPosition());
    }

    @Test
    public void aStopBeforeTheServiceConnectsReleasesTheBind() throws Exception {
        // A second screen is created and started without idling the main looper, so it stops
        // before its service connection is delivered; the count of unbound connections must still
        // rise by one.
        ActivityController<Audio218210> quick =
                Robolectric.buildActivity(Audio218210.class, screen.getIntent()).create().start();
        int released = shadowOf(screen.getApplication()).getUnboundServiceConnections().size();
        quick.stop();
        assertEquals(released + 1, shadowOf(screen.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void seekingMovesThePlayer() throws Exception {
        click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A change of 600 ms made by the user reaches the player; the current time shows "0:00"
        // because 600 ms is less than a whole second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Host.runServices();
        assertEquals(600, Host.audioService.getPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Destroying the screen and calling Host.start again makes a new AudioService, so the
        // repeat and shuffle modes seen after Play must come from what was stored and not from the
        // old service object.
        controller.pause().stop().destroy();
        Host.start();
        Audio218210 again = Host.open(Audio218210.class).get();
        click(R.id.play);
        Playlist playlist = Host.audioService.getPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertFalse(again.isFinishing());
    }

    @Test
    public void sharesWhatIsPlaying() throws Exception {
        click(R.id.play);
        // The share intent carries "Listening to " followed by the title that is playing.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upLeadsToTheRootScreen() {
        // Home leads up to the root screen class and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adSlotIsHidden() {
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
    }
}
