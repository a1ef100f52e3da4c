package cz.branotec.rss.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import cz.branotec.rss.DbHelper;
import cz.branotec.rss.R;
import cz.branotec.rss.activity.MainActivity;
import cz.branotec.rss.model.Item;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <b>Loads and parses xml feed from the given address.</b>
 * <p>
 * See also {@link AsyncTask}, {@link Context}.
 *
 */
public class DownloadAsyncTask extends AsyncTask<Void, Void, List<Item>> {
    /** The {@code android.support.v4.app.NotificationCompat.Builder} group key. */
    private static final String GROUP_KEY_NOTIFICATIONS = "group_key_notifications";
    /** The logging TAG. */
    private static final String TAG = DownloadAsyncTask.class.getName();
    /**
     * The date format of xml feed.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * The address of xml feed.
     */
    private final String address;
    /**
     * The parent context.
     */
    private final Context context;

    /**
     * Broadcasted name of action specified on receivers for synchronous call.
     */
    public static final String BROADCAST_RELOAD = "broadcast_reload";

    /**
     * The database manager.
     */
    private DbHelper dbHelper;

    /**
     * Provides address and context.
     *
     * @param context The context used for database, broadcasts and notifications.
     * @param address The address of xml feed.
     */
    public DownloadAsyncTask(Context context, String address) {
        // The context is kept for the whole task and used in onPostExecute for the database,
        // broadcasts, notifications and preferences.
        this.context = context;
        this.address = address;
    }

    /**
     * Downloads xml from address specified in constructor and returns list of items.
     *
     * @param params The parameters of the task.
     * @return The list of items, null otherwise.
     */
    @Override
    protected List<Item> doInBackground(Void... params) {
        Log.d(TAG, "-- doInBackground(...) --");

        // Null signals a failed download or parse, and onPostExecute treats it as a failed sync.
        List<Item> itemList = null;

        try {
            itemList = download();
        } catch (XmlPullParserException | IOException exc) {
            // Only network and XML errors are caught. The message is logged and null is returned.
            Log.e(TAG, "error " + exc.getMessage());
        }
        return itemList;
    }

    @Override
    protected void onPostExecute(final List<Item> itemList) {
        // Runs on the main thread. It either records a failure or stores the items in one
        // transaction and records success.
        Log.i(TAG, "-- onPostExecute(" + itemList + ") --");

        final MyPreferences myPreferences = new MyPreferences(context);

        // An empty list is not a failure and still counts as a successful sync.
        if (itemList == null) {
            // this can show toast on the Activity main thread
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_RELOAD).putExtra("showFailToast", true));

            // buffer time of last unsuccessful sync
            myPreferences.putLastFailSyncTimestamp(System.currentTimeMillis());

            Log.e(TAG, "item list is null");

        } else {
            try {
                final Callable<Void> executeInDatabaseCallable = new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        List<Item> notificationList = new ArrayList<>();

                        // Each feed item is looked up by link. New ones are inserted and queued
                        // for notification; existing ones get a new date and title while keeping
                        // their stored unread flag.
                        for (Item feedItem : itemList) {
                            Log.d(TAG, "- " + feedItem);

                            try {
                                // may cause ambiguous behavior if more items with same link are in database
                                final List<Item> list = getDbHelper().getItemDao()
                                        .queryBuilder()
                                        .where()
                                        .eq("link", feedItem.link)
                                        .query();
                                if (list.isEmpty()) {
                                    // create fills in the generated id, which later serves as the
                                    // notification id.
                                    getDbHelper().getItemDao().create(feedItem);
                                    Log.d(TAG, "create");
                                    // add for notification showing
                                    notificationList.add(feedItem);
                                } else {
                                    // no update of unread
                                    Item localItem = list.get(0);
                                    localItem.date = feedItem.date;
                                    localItem.title = feedItem.title;
                                    getDbHelper().getItemDao().update(localItem);
                                    Log.d(TAG, "update");
                                }
                            } catch (SQLException e) {
                                // A database error on one item is logged, and the loop goes on
                                // with the next.
                                e.printStackTrace();
                            }
                        }

                        // too many new items are summarized by one notification
                        if (notificationList.size() > 5) {
                            // link of main xml feed site
                            final String url = address.split("\\?")[0];
                            // More than five new items produce this one summary instead. It links
                            // to the feed address up to the first '?'. It is never stored, so its
                            // id stays 0.
                            final Item item = new Item();
                            item.link = url;
                            item.title = context.getString(R.string.more);
                            createNotification(item, context.getString(R.string.more_text, url));
                        } else {
                            // Five or fewer new items each get their own notification.
                            for (final Item item : notificationList) {
                                createNotification(item);
                            }
                        }

                        // this can show toast on the Activity main thread
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_RELOAD).putExtra("showSuccessToast", true));

                        // buffer time of last successful sync
                        myPreferences.putLastSuccessSyncTimestamp(System.currentTimeMillis());

                        return null;
                    }
                };
                // The whole callable runs in one transaction. An exception escaping it is logged
                // here and recorded as a failed sync, like a failed download.
                TransactionManager.callInTransaction(getDbHelper().getConnectionSource(), executeInDatabaseCallable);
            } catch (SQLException e) {
                e.printStackTrace();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_RELOAD).putExtra("showFailToast", true));
                myPreferences.putLastFailSyncTimestamp(System.currentTimeMillis());
            } finally {
                // Gives back the helper this task obtained, so each get is matched by one release.
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                    dbHelper = null;
                }
            }
        }
    }

    /**
     * {@link OpenHelperManager}
     */
    private DbHelper getDbHelper() {
        // The helper is fetched on first use and reused for the rest of the task.
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(context, DbHelper.class);
        }
        return dbHelper;
    }

    /**
     * Downloads the xml feed and parses its items with XmlPullParser.
     */
    private List<Item> download() throws XmlPullParserException, IOException {
        // the item being read
        Item item = null;
        // unknown capacity
        final List<Item> tempItemList = new ArrayList<>();
        // Title, link and pubDate tags outside an item, such as the channel's own title, are
        // ignored.
        boolean insideItem = false;

        final URL url = new URL(address);

        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName returns the local name without any prefix.
        factory.setNamespaceAware(true);
        final XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(url.openConnection().getInputStream(), "UTF-8");

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are compared without regard to case.
                if (xpp.getName().equalsIgnoreCase("item")) {
                    item = new Item();
                    // New items start unread. Items already stored keep their flag, because the
                    // update path does not copy it.
                    item.unread = true;
                    insideItem = true;
                } else if (xpp.getName().equalsIgnoreCase("title")) {
                    if (insideItem) {
                        // gets the title text
                        item.title = xpp.nextText();
                    }
                } else if (xpp.getName().equalsIgnoreCase("link")) {
                    if (insideItem) {
                        // gets the link text
                        item.link = xpp.nextText();
                    }
                } else if (xpp.getName().equalsIgnoreCase("pubDate")) {
                    if (insideItem) {
                        try {
                            // An unparseable date is logged and leaves date null, and the item is
                            // still kept.
                            item.date = sdf.parse(xpp.nextText());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("item")) {
                // in XML feed is wrapper tag named item which groups similar tags
                tempItemList.add(item);
                // The item is added at its end tag even if title or link never appeared.
                insideItem = false;
            }

            // nextText leaves the parser on the field's end tag, so next() moves past it.
            eventType = xpp.next();
        }

        return tempItemList;
    }

    /**
     * Builds item notification that will appear in system notification
     * with default text.
     *
     * @param item The specific item.
     */
    private void createNotification(final Item item) {
        createNotification(item, null);
    }

    /**
     * Builds item notification that will appear in system notification.
     *
     * @param item The specific item.
     * @param text The notification content.
     */
    private void createNotification(final Item item, final String text) {
        Log.d(TAG, "-- createNotification(" + item + ") --");

        // The id narrowed to int is both the notification id and the PendingIntent request code.
        // Each item gets its own notification and intent extras, and posting the same id again
        // replaces it.
        final int notificationId = (int) item.id;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(item.title)
                .setContentText(text == null ? context.getString(R.string.notification_post_new) : text)
                // remove notification after user taps it
                .setAutoCancel(true)
                .setGroup(GROUP_KEY_NOTIFICATIONS)
                .setGroupSummary(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                // open the item link in main activity
                .setContentIntent(PendingIntent.getActivity(context, notificationId, new Intent(context, MainActivity.class).putExtra(MainActivity.ARGS_URL, item.link), PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, builder.build());
    }
}
