package com.taldenix.ikonsongs2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the state of the active network. It keeps the application context given to
 * setContext; without it, or without an active network, both checks answer false.
 */
public final class ConnectionChecker {

    private static volatile Context context;

    private ConnectionChecker() {
    }

    public static void setContext(Context newContext) {
        context = newContext.getApplicationContext();
    }

    // True when the active network is connected
    public static boolean isConnected() {
        NetworkInfo info = activeNetworkInfo();
        return (info != null) && info.isConnected();
    }

    // True when the active network is connected or connecting
    public static boolean isOnline() {
        NetworkInfo info = activeNetworkInfo();
        return (info != null) && info.isConnectedOrConnecting();
    }

    private static NetworkInfo activeNetworkInfo() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
