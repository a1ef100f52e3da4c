/*
 * Static helpers shared by the tests. freshItemDao resets the cached database helper and returns
 * the item DAO. store builds one Item and persists it through the DAO it is given, so tests call
 * freshItemDao in set-up before any store. connectWifi registers a connected WIFI network with the
 * shadow ConnectivityManager and hands back the live instance, so a test can change its state
 * later.
 */
package cz.branotec.rss;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import cz.branotec.rss.model.Item;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

/** Shared set-up for the tests: a fresh database per test, stored items and a WIFI network. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Drops the helper OpenHelperManager kept from an earlier test, so this test's database is used. */
    public static RuntimeExceptionDao<Item, Long> freshItemDao() {
        OpenHelperManager.setHelper(null);
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DbHelper.class).getItemDao();
    }

    /**
     * Fields are set directly and the date is built from epoch milliseconds. The returned instance
     * is the one passed to create, and tests later use its id and link for lookups.
     */
    public static Item store(final RuntimeExceptionDao<Item, Long> dao, final String title, final String link,
                             final long dateMillis, final boolean unread) {
        final Item item = new Item();
        item.title = title;
        item.link = link;
        item.date = new Date(dateMillis);
        item.unread = unread;
        dao.create(item);
        return item;
    }

    /** Robolectric's own networks have no type name; this gives a connected one typed WIFI. */
    public static NetworkInfo connectWifi() {
        final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name lives in a private field of NetworkInfo, so it is written by reflection.
        // Code that reads getTypeName on this network then sees exactly "WIFI".
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        // The network is registered under TYPE_WIFI. Later changes made through its shadow are
        // visible to any code that asks the manager for this network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        return info;
    }
}
