/*
 * Answers connectivity questions from the active network, reached through the context
 * MivorioApplication stores, so it works only after that application's onCreate.
 */
package com.mivorio.dev665279.app896739;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        return network != null && network.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
