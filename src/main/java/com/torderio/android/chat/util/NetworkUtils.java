/*
 * Reports the current network as one of three integer codes and turns each code into a short
 * English status line; getConnectionDescription builds on getConnectionType.
 */
package com.torderio.android.chat.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    private static int getConnectionType(Context context) {
        int result = TYPE_NOT_CONNECTED; // Returns connection type: TYPE_WIFI, TYPE_MOBILE or TYPE_NOT_CONNECTED
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null and the result stays TYPE_NOT_CONNECTED; an active
        // network that is neither Wi-Fi nor mobile also falls through to that code.
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null) {
            if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                result = TYPE_WIFI;
            } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = TYPE_MOBILE;
            }
        }
        return result;
    }

    private static String getConnectionDescription(Context context) {
        int connectionType = getConnectionType(context);
        // Each of the three codes maps to its own sentence; only a code outside them would leave
        // null.
        String status = null;
        if (connectionType == TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (connectionType == TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (connectionType == TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
        }
        return status;
    }
}
