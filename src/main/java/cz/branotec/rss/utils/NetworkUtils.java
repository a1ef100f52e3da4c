package cz.branotec.rss.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * <b>Manages network state.</b>
 * <p>
 * See also {@link android.net.ConnectivityManager}, {@link android.net.NetworkCapabilities}.
 *
 */
public class NetworkUtils {

    /** The logging TAG. */
    private static final String TAG = NetworkUtils.class.getName();

    /**
     * Returns true if the WiFi or mobile network are connected.
     *
     * @return True if the WiFi or mobile network are connected.
     */
    public static boolean haveNetworkConnection(final Context context) {
        // Only networks typed WIFI or MOBILE count, and other types are ignored even when
        // connected.
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            // Null entries and null type names are skipped.
            if (ni != null) {
                final String typeName = ni.getTypeName();
                if (typeName != null) {
                    if (typeName.equalsIgnoreCase("WIFI")
                            && ni.isConnected()) {
                        haveConnectedWifi = true;
                    }
                    if (typeName.equalsIgnoreCase("MOBILE")
                            && ni.isConnected()) {
                        haveConnectedMobile = true;
                    }
                }
            }
        }

        Log.d(TAG, "wifi = " + haveConnectedWifi + ", mobile = " + haveConnectedMobile);

        // True if at least one of the two types is connected.
        return haveConnectedWifi || haveConnectedMobile;
    }
}
