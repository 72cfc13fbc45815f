/*
 * Walks every entry of activity_000_screens, starting Host afresh for each. For each entry it
 * opens that row's screen, registers fake artist and album tags for the first track's asset, and
 * asks for track info through onContextItemSelected. It checks the resulting dialog, then taps the
 * first row and checks that the audio service plays that track. Each pass tears down its screen,
 * service and dialog record before the next one begins.
 */
package com.mivorio.dev540217.app696617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Every screen the root screen lists opens from it, shows its first track's tags and plays it. */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {
    @Test
    public void everyListedScreenShowsTagsAndPlaysItsFirstTrack() throws Exception {
        String[] screens = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.activity_000_screens);
        // Robolectric looks up fake metadata by data source; this transform names an asset
        // descriptor by its offset, so offset 4096 gives "asset@4096", and the key built below can
        // match it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int row = 0; row < screens.length; row++) {
            Host.start();
            ActivityController<Activity> controller = Host.open(row);
            Activity screen = controller.get();
            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            AudioItem first = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
            // The folder is the text after the last dot of the entry, so "a.b.Tones" gives
            // "Tones", and the track's asset path is folder/uri.
            String folder = screens[row].substring(screens[row].lastIndexOf('.') + 1);
            long offset = screen.getAssets().openFd(folder + "/" + first.uri).getStartOffset();
            DataSource source = DataSource.toDataSource("asset@" + offset);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + folder);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
            // A bare menu item with group 6 is handed straight to onContextItemSelected, and no
            // context menu is built.
            RoboMenuItem trackInfo = new RoboMenuItem(0);
            trackInfo.setGroupId(6);
            screen.onContextItemSelected(trackInfo);
            // Waits until the newest dialog is no longer a ProgressDialog; the dialog found at
            // that point is the one checked below.
            Host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(screens[row], "Artist of " + folder,
                    ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            assertEquals(screens[row], "Test Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
            dialog.dismiss();

            ViewGroup list = (ViewGroup) recycler.getChildAt(0);
            list.getChildAt(0).performClick();
            Host.runServices();
            assertTrue(screens[row], Host.audioService.isPlaying());
            assertEquals(screens[row], first.title, Host.audioService.getNowPlayingText());
            controller.pause().stop().destroy();
            // The next screen gets a new service; this one must not play on into it.
            Host.audioService.onDestroy();
            // Without the reset, the next pass could find this pass's dialog as the latest one and
            // stop waiting too early.
            ShadowDialog.reset();
        }
    }
}
