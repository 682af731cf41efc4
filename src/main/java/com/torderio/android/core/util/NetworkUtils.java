/*
 * Reports the device's current connectivity through Android's ConnectivityManager: whether the
 * active network is connected, whether it is Wi-Fi or mobile, and a readable label built from that
 * type code.
 */
package com.torderio.android.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
	
  /**
   * The app's own codes returned by getNetworkType. They are separate from ConnectivityManager's
   * TYPE_ constants.
   */
  public static int TYPE_WIFI = 1;
  public static int TYPE_MOBILE = 2;
  public static int TYPE_NONE = 0;
 
  /**
   * Returns connection status of the device {@code true} for connected or else {@code false}
   * @param context
   * @return true if device is connected to the Internet
   */
  public static boolean isNetworkConnected(Context context) {
      ConnectivityManager cm = (ConnectivityManager)
              context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Connected means that an active network exists and reports isConnected.
      if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
          return true;
      }
      return false;
  }
 
  /**
   * Reads only the active network's type, not whether it is connected. Types other than Wi-Fi and
   * mobile, such as Ethernet, map to TYPE_NONE just like having no network.
   */
  public static int getNetworkType(Context context){
      int connectionStatus = TYPE_NONE;
      ConnectivityManager cm = (ConnectivityManager)
              context.getSystemService(Context.CONNECTIVITY_SERVICE);
 
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      if (activeNetwork != null) {
          if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        	  connectionStatus = TYPE_WIFI;
          } else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
        	  connectionStatus = TYPE_MOBILE;
          }
      }
      return connectionStatus;
  }
 
 
  /**
   * Because unmatched types become TYPE_NONE, an Ethernet connection is reported as "Not connected
   * to Internet".
   */
  public static String getNetworkStatusText(Context context){
      int connectionStatus = getNetworkType(context);
      String status = null;
      if (connectionStatus == TYPE_WIFI) {
          status = "Wifi enabled";
      } else if(connectionStatus == TYPE_MOBILE) {
          status = "Mobile data enabled";
      } else if (connectionStatus == TYPE_NONE) {
          status = "Not connected to Internet";
      }
      return status;
  }
}
