/*
 * Asks the application context's ConnectivityManager about the active network and answers whether
 * it is connected, on Wi-Fi, or on unmetered Wi-Fi. Each call queries afresh and nothing is
 * cached. Without a context, a manager or an active network, every answer is false.
 */
package com.mivorio.dev763603.app856348;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the Android connectivity service about the network the device is on.
 */
public final class ConnectivityChecker {
    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = connectivityManager();
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    private static ConnectivityManager connectivityManager() {
        Context context = MivorioApplication.getAppContext();
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** On Wi-Fi that is not metered. */
    public static boolean isOnFreeWifi() {
        // isOnWifi is checked first and is false without a manager, so connectivityManager() gives
        // a non-null manager by the time it is called here.
        return isOnWifi() && !connectivityManager().isActiveNetworkMetered();
    }
}
