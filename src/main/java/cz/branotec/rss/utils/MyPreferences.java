/*
 * Reads and writes the pull interval and the two sync timestamps in one private SharedPreferences
 * file. Each setter commits with apply(), which writes to disk in the background. The getters
 * return defaults when a key is absent.
 */
package cz.branotec.rss.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <b>Manages SharedPreferences.</b>
 *
 */
public class MyPreferences {
    private SharedPreferences sharedPreferences;

    public MyPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences("cz.branotec.rss.feed.sharedpreferences", Context.MODE_PRIVATE);
    }

    public void putPullIntervalInSeconds(int val) {
        sharedPreferences.edit().putInt("pullIntervalInSeconds", val).apply();
    }

    public int getPullIntervalInSeconds() {
        // With no stored value, the interval is 60 * 60 = 3600 seconds, which is one hour.
        return sharedPreferences.getInt("pullIntervalInSeconds", 60 * 60);
    }


    public void putLastFailSyncTimestamp(long timeMillis) {
        sharedPreferences.edit().putLong("lastFailSyncTimestamp", timeMillis).apply();
    }

    public long getLastFailSyncTimestamp() {
        // -1 means no failed sync has been stored.
        return sharedPreferences.getLong("lastFailSyncTimestamp", -1);
    }


    public void putLastSuccessSyncTimestamp(long timeMillis) {
        sharedPreferences.edit().putLong("lastSuccessSyncTimestamp", timeMillis).apply();
    }

    public long getLastSuccessSyncTimestamp() {
        return sharedPreferences.getLong("lastSuccessSyncTimestamp", -1);
    }
}
