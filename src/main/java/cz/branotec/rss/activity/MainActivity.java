/*
 * Lists stored feed items newest first and lets the user open, mark as read and delete them. Each
 * reload queries the database through a lazily obtained DbHelper, then rebuilds the list adapter
 * and its click handlers. Reloads run on resume, after some menu actions, and on the local
 * broadcast with action DownloadAsyncTask.BROADCAST_RELOAD, which is only received between
 * onResume and onPause. An intent with a url extra opens that link in a browser and marks the
 * single matching item as read. The helper from OpenHelperManager is released in onDestroy.
 */
package cz.branotec.rss.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.branotec.rss.DbHelper;
import cz.branotec.rss.R;
import cz.branotec.rss.adapter.ItemAdapter;
import cz.branotec.rss.dialog.InfoDialogFragment;
import cz.branotec.rss.dialog.SettingsDialogFragment;
import cz.branotec.rss.model.Item;
import cz.branotec.rss.service.PullService;
import cz.branotec.rss.utils.DownloadAsyncTask;
import cz.branotec.rss.utils.MyPreferences;
import cz.branotec.rss.utils.NetworkUtils;

import java.sql.SQLException;
import java.util.List;

public class MainActivity extends AppCompatActivity implements SettingsDialogFragment.DialogListener {

    private static final String TAG = MainActivity.class.getName();
    /**
     * Extra key read by tryOpenBrowser; its string value is the link to open.
     */
    public static final String ARGS_URL = "url";

    /**
     * Stays null until getDbHelper first needs it; onDestroy releases it only if it was obtained.
     */
    private DbHelper dbHelper;

    private ListView listView;

    private ImageButton noInternetButton;
    /**
     * Holds the pull interval and the sync timestamps that the dialogs show.
     */
    private MyPreferences myPreferences;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "-- onCreate(" + savedInstanceState + ") --");

        setContentView(R.layout.activity_main);

        listView = findViewById(android.R.id.list);
        noInternetButton = findViewById(R.id.no_internet);
        // The button only explains itself with a toast; reload decides whether it is visible.
        noInternetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
        });
        myPreferences = new MyPreferences(this);

        // Handles the intent that created the activity, but not again when the activity is
        // recreated; intents for an existing instance arrive through onNewIntent instead.
        if (savedInstanceState == null) {
            tryOpenBrowser(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "-- onNewIntent(" + intent + ") --");

        // A reused activity instance receives later url intents here instead of in onCreate.
        tryOpenBrowser(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "-- onResume() --");
        try {
            // A failed query is only printed, and the receiver is still registered and the service
            // still started.
            reload();
        } catch (final SQLException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mReloadBroadcastReceiver, new IntentFilter(DownloadAsyncTask.BROADCAST_RELOAD));
        startService(new Intent(this, PullService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "-- onPause() --");

        // Broadcasts sent while the activity is paused are missed, but the next onResume reloads
        // anyway, so the list still catches up.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReloadBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "-- onDestroy() --");

        if (dbHelper != null) {
            // OpenHelperManager counts getHelper calls, so this single release pairs with the one
            // getHelper in getDbHelper, and clearing the field marks the helper as gone.
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_reload) {
            Toast.makeText(MainActivity.this, R.string.menu_reload_perform, Toast.LENGTH_SHORT).show();
            startService(new Intent(this, PullService.class));
        } else if (id == R.id.action_clean) {
            try {
                // With no where clause this deletes every row in the item table; reload then shows
                // the empty list.
                getDbHelper().getItemDao().deleteBuilder().delete();
                reload();
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.action_settings) {
            openSettingsDialog();
        } else if (id == R.id.action_info) {
            openInfoDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSettingsDialog(final int requestId, final SettingsDialogFragment.Settings settings) {
        Log.d(TAG, "-- onSettingsDialog(" + requestId + ", " + settings + ") --");
        // The new interval is saved to preferences before PullService is started.
        myPreferences.putPullIntervalInSeconds(settings.pullIntervalInSeconds);
        startService(new Intent(this, PullService.class));
    }

    private void openSettingsDialog() {
        final Bundle args = new Bundle();
        // The dialog opens showing the interval currently stored.
        args.putInt(SettingsDialogFragment.ARG_PULL_INTERVAL, myPreferences.getPullIntervalInSeconds());

        final DialogFragment newFragment = new SettingsDialogFragment();
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "my_dialog");
    }

    private void openInfoDialog() {
        final Bundle args = new Bundle();
        // Both sync timestamps are passed as longs for the info dialog to show.
        args.putLong(InfoDialogFragment.ARG_LAST_FAIL_SYNC_TIMESTAMP, myPreferences.getLastFailSyncTimestamp());
        args.putLong(InfoDialogFragment.ARG_LAST_SUCCESS_SYNC_TIMESTAMP, myPreferences.getLastSuccessSyncTimestamp());

        final DialogFragment newFragment = new InfoDialogFragment();
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "my_dialog");
    }

    private DbHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(MainActivity.this, DbHelper.class);
        }
        return dbHelper;
    }

    private void reload() throws SQLException {
        Log.d(TAG, "-- reload() --");

        // Connectivity is checked on every reload, so the warning button follows the current
        // network state.
        noInternetButton.setVisibility(NetworkUtils.haveNetworkConnection(this) ? View.GONE : View.VISIBLE);

        // orderBy with false sorts descending, so the newest items come first; "date" has to match
        // the item table's column name.
        final List<Item> itemList = getDbHelper().getItemDao().queryBuilder().orderBy("date", false).query();
        // A new adapter and new listeners are set on each reload; the handlers capture this
        // itemList, so a position always indexes the list being shown.
        listView.setAdapter(new ItemAdapter(this, itemList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Item item = itemList.get(position);
                // The same Item object sits in the adapter's list, so its row is drawn in normal
                // weight once it is redrawn. The link is opened only when it is not null.
                item.unread = false;
                getDbHelper().getItemDao().update(item);
                if (item.link != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.link)));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Deleting and then reloading rebuilds the adapter without the item; returning
                // true consumes the long press so no click follows.
                getDbHelper().getItemDao().delete(itemList.get(position));
                try {
                    reload();
                } catch (final SQLException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    private BroadcastReceiver mReloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, "-- onReceive(" + context + ", " + intent + ") --");
            try {
                reload();
            } catch (final SQLException e) {
                e.printStackTrace();
            }

            // Each flag reads as false when absent; if both are set, both toasts are shown.
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.getBoolean("showSuccessToast")) {
                    Toast.makeText(context, R.string.list_updated, Toast.LENGTH_SHORT).show();
                }
                if (extras.getBoolean("showFailToast")) {
                    Toast.makeText(context, R.string.list_updated_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * void tryOpenBrowser(Intent intent)
     *
     * try to open url specified in intent
     * in web-browser (in separated app)
     * and mark the matching item as read
     *
     */
    private void tryOpenBrowser(Intent intent){
        Log.d(TAG, "-- tryOpenBrowser(" + intent + ") --");

        // Intents without extras, such as a plain launch, end here.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.d(TAG, "bundle is null");
            return;
        }

        String url = bundle.getString(ARGS_URL);
        if (url == null || url.isEmpty()) {
            Log.d(TAG, "wrong url " + url);
            return;
        }

        Log.d(TAG, "opening " + url + " in default web browser");
        // The browser opens before the database lookup, so the link opens even when no stored item
        // matches.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        // queryForEq matches the link exactly; only a single match is marked read, while zero or
        // several matches are only logged.
        List<Item> items = getDbHelper().getItemDao().queryForEq("link", url);
        final int itemCount = items.size();

        if (itemCount == 0) {
            Log.w(TAG, "item with url " + url + " not found");
        } else if (itemCount > 1) {
            Log.w(TAG, "there are " + itemCount + " items with url " + url);
        } else {
            Item item = items.get(0);
            Log.d(TAG, "set " + item + " as read");
            item.unread = false;
            getDbHelper().getItemDao().update(item);
        }
    }
}
