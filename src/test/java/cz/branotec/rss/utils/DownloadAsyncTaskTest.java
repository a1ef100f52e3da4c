/*
 * Runs DownloadAsyncTask against a local HTTP server and checks what it writes to the database,
 * notifications, preferences and local broadcasts. setUp serves the bytes in feed at /feed on a
 * free port and records every reload broadcast. pull executes the task, waits for its background
 * result and then idles the main looper, so post-execute work and broadcast delivery finish before
 * the assertions run.
 */
package cz.branotec.rss.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.sun.net.httpserver.HttpServer;

import cz.branotec.rss.R;
import cz.branotec.rss.TestSupport;
import cz.branotec.rss.model.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DownloadAsyncTaskTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Reload intents in the order they were received; index 0 is the first one sent during the
     * pull.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private RuntimeExceptionDao<Item, Long> dao;
    private HttpServer server;
    /**
     * Starts as the feed.xml resource. The handler reads this field on each request, so a test can
     * replace it before calling pull.
     */
    private byte[] feed;

    @Before
    public void setUp() throws Exception {
        dao = TestSupport.freshItemDao();
        try (InputStream in = getClass().getResourceAsStream("/feed.xml")) {
            feed = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            // The declared length must equal the number of bytes written, or the client would see
            // a short or unfinished body.
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(DownloadAsyncTask.BROADCAST_RELOAD));
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test starts a new server.
        server.stop(0);
    }

    private void pull(final String path) throws Exception {
        // get blocks until the background work returns. Results posted to the main looper still
        // need the idle that follows.
        new DownloadAsyncTask(context, "http://127.0.0.1:" + server.getAddress().getPort() + path).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(final Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private Item stored(final String link) {
        // Looks up by the "link" column. get(0) throws if no row exists, so a missing item fails
        // the test with an exception.
        return dao.queryForEq("link", link).get(0);
    }

    @Test
    public void pullStoresNewItemsUpdatesKnownOnesAndNotifiesNewOnes() throws Exception {
        // This link also appears in the feed. Storing it read with time 0 makes the feed's title
        // and date updates visible, while its read state should survive.
        TestSupport.store(dao, "Known post", "https://news.example/known", 0L, false);

        pull("/feed");

        // Three rows: the known item is updated in place, and the noon and morning posts are
        // added.
        assertEquals(3, dao.countOf());
        final Item noon = stored("https://news.example/noon");
        assertEquals("Noon post", noon.title);
        assertEquals(Instant.parse("2026-12-14T12:30:00Z").toEpochMilli(), noon.date.getTime());
        assertTrue(noon.unread);
        final Item known = stored("https://news.example/known");
        assertEquals("Known post, new title", known.title);
        assertEquals(Instant.parse("2026-12-13T18:15:00Z").toEpochMilli(), known.date.getTime());
        // The update keeps the stored read flag and does not reset it to unread.
        assertFalse(known.unread);

        final Set<String> titles = new HashSet<>();
        for (final Notification notification : notifications()) {
            titles.add(title(notification));
        }
        // Only new items are notified, so the known post's title must not appear.
        assertEquals(Set.of("Noon post", "Morning post"), titles);
        assertEquals(2, notifications().size());

        final MyPreferences preferences = new MyPreferences(context);
        assertTrue(preferences.getLastSuccessSyncTimestamp() > 0);
        // -1 means no failure has been recorded.
        assertEquals(-1, preferences.getLastFailSyncTimestamp());
        assertTrue(broadcasts.get(0).getBooleanExtra("showSuccessToast", false));
    }

    @Test
    public void moreThanFiveNewItemsGiveOneSummaryNotification() throws Exception {
        // Builds a feed of six items whose hours are "1" followed by i, giving 10 to 15, so each
        // item has a distinct time and link.
        final StringBuilder rss = new StringBuilder("<rss><channel>");
        for (int i = 0; i < 6; i++) {
            rss.append("<item><title>Post ").append(i).append("</title><link>https://news.example/").append(i)
                    .append("</link><pubDate>Mon, 14 Dec 2026 1").append(i).append(":00:00 +0000</pubDate></item>");
        }
        feed = rss.append("</channel></rss>").toString().getBytes("UTF-8");

        pull("/feed");

        assertEquals(6, dao.countOf());
        // Six new items is more than five, so one summary notification titled with R.string.more
        // is expected instead of six.
        assertEquals(1, notifications().size());
        assertEquals(context.getString(R.string.more), title(notifications().get(0)));
    }

    @Test
    public void failedPullRecordsFailureAndSendsFailFlag() throws Exception {
        // No context is registered at /missing, so the server answers 404 and the pull fails.
        pull("/missing");

        final MyPreferences preferences = new MyPreferences(context);
        assertTrue(preferences.getLastFailSyncTimestamp() > 0);
        assertEquals(-1, preferences.getLastSuccessSyncTimestamp());
        assertTrue(broadcasts.get(0).getBooleanExtra("showFailToast", false));
        // A failed pull stores nothing.
        assertEquals(0, dao.countOf());
    }
}
