package com.mivorio.dev540217.app696617;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric, which starts no service by itself: it makes the audio
 * service the screens bind to, hands the intents the app starts to their services, and tells
 * the media player shadow what it must know of a track (one second long, prepared at once).
 */
final class Host {
    static final int TRACK_MILLIS = 1000;
    static AudioService audioService;
    /** The actions of the intents runServices has run, in order. */
    static final java.util.List<String> started = new java.util.ArrayList<String>();

    private Host() {
    }

    static void start() {
        started.clear();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
                new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Opens the screen's row in the root screen as a tap does. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        String[] screens = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.activity_000_screens);
        return open(java.util.Arrays.asList(screens).indexOf(screen.getName()));
    }

    /** Opens the root screen's row as a tap does, and returns the screen it starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(int row) throws Exception {
        Activity000 root = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) root.findViewById(R.id.list);
        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(root).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        runServices();
        return controller;
    }

    /** Runs the main looper, and what the app starts, until the condition holds (5 s at most). */
    static void await(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            runServices();
        }
    }

    /** Runs what the app has started, until nothing is left to run. */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            started.add(intent.getAction());
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            }
        }
    }
}
