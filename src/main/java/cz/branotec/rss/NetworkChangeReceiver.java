/*
 * Starts PullService whenever a broadcast arrives while the device has a network connection;
 * without one it does nothing.
 */
package cz.branotec.rss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.branotec.rss.service.PullService;
import cz.branotec.rss.utils.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (NetworkUtils.haveNetworkConnection(context)) {
            context.startService(new Intent(context, PullService.class));
        }
    }

}
