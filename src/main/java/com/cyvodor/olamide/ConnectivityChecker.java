package com.cyvodor.olamide;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * Without the application or its connectivity service the answer is true, so that callers try
     * and report the failure of the request itself.
     */
    public static boolean isConnected() {
        Context context = AndromoApplication.getInstance();
        if (context == null) {
            return true;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
