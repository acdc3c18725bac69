/*
 * Answers whether the device has a connected network, asked through the ConnectivityManager of the
 * app-wide `AudioApplication.context`.
 */
package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * Whether a network is connected now.
     */
    static boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AudioApplication.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, so it counts as unavailable instead of
        // failing.
        return networkInfo != null && networkInfo.isConnected();
    }
}
