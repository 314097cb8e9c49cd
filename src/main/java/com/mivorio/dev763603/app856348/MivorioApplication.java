package com.mivorio.dev763603.app856348;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for the helpers that are called without
 * one (ConnectivityChecker, AudioCacheMap).
 */
public class MivorioApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context outlives every screen, so it can be held statically; it is null
        // before this line runs.
        appContext = getApplicationContext();
    }

    static Context getAppContext() {
        return appContext;
    }
}
