/*
 * Checks that a connectivity broadcast starts the pull service only while a network is connected.
 * The helper sends the broadcast, runs the main looper so the receiver handles it, and then reads
 * the next started-service intent. Between calls the test moves the shared WIFI network from
 * absent to connected to disconnected.
 */
package cz.branotec.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cz.branotec.rss.service.PullService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when the receiver started nothing. The looper is idled because the broadcast is
     * delivered on the main looper; without that step the receiver would not have run, and every
     * check would see null.
     */
    private Intent serviceStartedByConnectivityChange() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void connectivityChangeStartsPullOnlyWhenConnected() {
        // Before connectWifi there is no connected WIFI network, so no pull may start.
        assertNull(serviceStartedByConnectivityChange());

        final NetworkInfo wifi = TestSupport.connectWifi();
        assertEquals(PullService.class.getName(), serviceStartedByConnectivityChange().getComponent().getClassName());

        // This changes the same NetworkInfo instance that connectWifi registered, so the
        // connectivity manager now reports it as disconnected without registering it again.
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertNull(serviceStartedByConnectivityChange());
    }
}
