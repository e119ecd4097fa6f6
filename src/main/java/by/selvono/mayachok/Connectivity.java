/*
 * Reports whether the device's active network is connected and is of a given type, Wi-Fi or
 * mobile, using the platform ConnectivityManager.
 */
package by.selvono.mayachok;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {

    public static boolean isConnectedWifi(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedMobile(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, which counts as not
        // connected. Only the active network is checked, so with Wi-Fi and mobile both up, only
        // the type Android reports as active returns true.
        return info != null && info.isConnected() && info.getType() == type;
    }
}
