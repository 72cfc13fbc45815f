package com.mivorio.dev540217.app696617;

import android.app.Application;

/**
 * Stand-in for the push-messaging client's application class: no push network is joined, so
 * the application is a plain Application.
 */
public class AirBopApplication extends Application {
}
