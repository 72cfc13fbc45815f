/*
 * Stores static references to the app's Resources and application Context for code lacking a
 * Context, and reads the AppRegistry and AppServices holders so they initialize at process start.
 */
package com.mivorio.dev540217.app696617;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
    static Context appContext;
    private static Resources resources;
    private a singleton;

    @Override
    public void onCreate() {
        super.onCreate();
        this.singleton = a.a;
        resources = getResources();
        appContext = getApplicationContext();
        AppRegistry appRegistry = AppRegistry.Holder.INSTANCE;
        appRegistry = AppRegistry.Holder.INSTANCE;
        appRegistry = AppRegistry.Holder.INSTANCE;
        appRegistry = AppRegistry.Holder.INSTANCE;
        AdManager.a();
        AppServices appServices = AppServices.Holder.INSTANCE;
        appServices = AppServices.Holder.INSTANCE;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files are
        // loadable once onCreate runs.
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }
}
