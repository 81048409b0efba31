/*
 * Reports whether the phone has a usable internet connection, by asking the system connectivity
 * service about the active network; a missing service or missing network details counts as
 * offline.
 */
package com.dormerex.common.flash_access.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class NetworkUtil {

    /**
     * True when the active network offers internet access.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        // With no active network, the capabilities lookup yields null, which the next line reads
        // as offline.
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
