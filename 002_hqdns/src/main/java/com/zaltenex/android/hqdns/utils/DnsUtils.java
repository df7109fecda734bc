/*
 * Static checks: whether a string is a literal IP address, and whether the device has a connected
 * active network.
 */
package com.zaltenex.android.hqdns.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

public class DnsUtils {

    public static boolean isIp(String host) {
        // null is not an IP. matches() needs the whole string to fit the pattern.
        return host != null && Patterns.IP_ADDRESS.matcher(host).matches();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager and no active network both read as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
