/*
 * Drives MainActivity under Robolectric and covers list rendering, taps, long presses, menu
 * actions, the settings and info dialogs, the offline button, URL extras and reload broadcasts.
 * setUp replaces the database and stores a read older item and an unread newer one, which tests
 * expect at list positions 1 and 0. Rows are read by building views straight from the adapter.
 * Dialogs are opened by clicking a menu item, idling the main looper and looking up the fragment
 * tagged "my_dialog".
 */
package cz.branotec.rss.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import cz.branotec.rss.R;
import cz.branotec.rss.TestSupport;
import cz.branotec.rss.model.Item;
import cz.branotec.rss.service.PullService;
import cz.branotec.rss.utils.MyPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private RuntimeExceptionDao<Item, Long> dao;
    /**
     * Kept because its id and link are checked after taps, deletes and URL extras.
     */
    private Item newer;

    @Before
    public void setUp() {
        dao = TestSupport.freshItemDao();
        // The smaller timestamp makes this item sort after Newer. It is stored as read, so its row
        // is expected in the normal style.
        TestSupport.store(dao, "Older", "https://news.example/older", 1_000_000_000_000L, false);
        newer = TestSupport.store(dao, "Newer", "https://news.example/newer", 1_700_000_000_000L, true);
    }

    private static ListView list(final MainActivity activity) {
        // The activity's list uses the platform list id.
        return activity.findViewById(android.R.id.list);
    }

    private static TextView line(final ListView list, final int position, final int lineId) {
        // Passing a null convertView builds a fresh row from the current adapter data. In the
        // assertions text1 holds the formatted date and text2 holds the title.
        return list.getAdapter().getView(position, null, list).findViewById(lineId);
    }

    private static boolean bold(final TextView line) {
        // A null typeface counts as not bold. Only the BOLD bit is tested, so BOLD_ITALIC also
        // counts.
        return line.getTypeface() != null && (line.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static Dialog shownDialog(final MainActivity activity, final int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        // The dialog fragment's transaction is committed on the main looper; without idling,
        // findFragmentByTag would return null.
        shadowOf(Looper.getMainLooper()).idle();
        // Both the settings dialog and the info dialog are expected under the same "my_dialog"
        // tag.
        final Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("my_dialog")).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void startShowsStoredItemsNewestFirstWithUnreadBold() {
        final ListView list = list(Robolectric.setupActivity(MainActivity.class));

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Newer", line(list, 0, android.R.id.text2).getText().toString());
        // The expected text uses the same pattern with the default locale, so the check holds in
        // any locale.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(newer.date),
                line(list, 0, android.R.id.text1).getText().toString());
        assertEquals("Older", line(list, 1, android.R.id.text2).getText().toString());
        // Row 0 is the unread Newer item, so both of its lines must be bold; row 1 is read, so
        // neither line may be.
        assertTrue(bold(line(list, 0, android.R.id.text1)) && bold(line(list, 0, android.R.id.text2)));
        assertFalse(bold(line(list, 1, android.R.id.text1)) || bold(line(list, 1, android.R.id.text2)));
    }

    @Test
    public void tapMarksItemReadAndOpensItsLink() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Position 0 is the newer item; the view and id arguments are unused by this check.
        list(activity).performItemClick(null, 0, 0);

        assertFalse(dao.queryForId(newer.id).unread);
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(newer.link, opened.getDataString());
    }

    @Test
    public void longPressDeletesItemAndRebuildsList() {
        final ListView list = list(Robolectric.setupActivity(MainActivity.class));

        // The listener is called directly with position 0, the newer item.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);

        assertNull(dao.queryForId(newer.id));
        // A count of 1 shows the adapter was rebuilt from the database after the delete, not just
        // kept as before.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Older", line(list, 0, android.R.id.text2).getText().toString());
    }

    @Test
    public void menuReloadShowsToastAndStartsPullService() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Drops any service started during activity setup, so getNextStartedService can only see
        // the one started by the menu click.
        shadowOf(activity).clearStartedServices();

        shadowOf(activity).clickMenuItem(R.id.action_reload);

        assertEquals(activity.getString(R.string.menu_reload_perform), ShadowToast.getTextOfLatestToast());
        assertEquals(PullService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void menuCleanDeletesEveryItem() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        shadowOf(activity).clickMenuItem(R.id.action_clean);

        assertEquals(0, dao.countOf());
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void settingsDialogEditsPullIntervalInMinutes() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ShadowActivity shadow = shadowOf(activity);
        final MyPreferences preferences = new MyPreferences(activity);
        // Clears services from setup so that the cancel step can assert that nothing was started.
        shadow.clearStartedServices();

        Dialog dialog = shownDialog(activity, R.id.action_settings);
        final EditText pullInterval = dialog.findViewById(R.id.pullInterval);
        // The default of 3600 seconds is shown as 60 minutes.
        assertEquals("60", pullInterval.getText().toString());
        pullInterval.setText("5");
        // Cancel throws away the typed 5: the interval stays at 3600 seconds and no pull service
        // starts.
        dialog.findViewById(R.id.butCancel).performClick();
        // Dismissal goes through the dialog fragment on the main looper, so the looper is idled
        // before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(3600, preferences.getPullIntervalInSeconds());
        assertNull(shadow.getNextStartedService());

        dialog = shownDialog(activity, R.id.action_settings);
        final EditText field = dialog.findViewById(R.id.pullInterval);
        // Empty input is rejected with an error toast, the dialog stays open and the stored
        // interval is unchanged.
        field.setText("");
        dialog.findViewById(R.id.butConfirm).performClick();
        assertEquals(activity.getString(R.string.settings_dialog_pull_interval_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(3600, preferences.getPullIntervalInSeconds());

        // 5 minutes is saved as 5 × 60 = 300 seconds, and the pull service is started again so
        // that it reschedules with the new interval.
        field.setText("5");
        dialog.findViewById(R.id.butConfirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(300, preferences.getPullIntervalInSeconds());
        assertEquals(PullService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void infoDialogShowsNeverOrLastSyncTime() {
        // An arbitrary success time; the fail time is left unset on purpose.
        final long success = 1_765_000_000_000L;
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        new MyPreferences(activity).putLastSuccessSyncTimestamp(success);

        final Dialog dialog = shownDialog(activity, R.id.action_info);

        // An unset fail time is shown with the "never" string.
        assertEquals(activity.getString(R.string.never),
                ((TextView) dialog.findViewById(R.id.last_fail_sync_timestamp)).getText().toString());
        // The success time is expected with seconds and US locale formatting, which differs from
        // the list's date format.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(success),
                ((TextView) dialog.findViewById(R.id.last_success_sync_timestamp)).getText().toString());
        dialog.findViewById(R.id.butOk).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noInternetButtonShowsOnlyWithoutConnection() {
        // Without connectWifi, the activity treats the device as offline.
        final MainActivity offline = Robolectric.setupActivity(MainActivity.class);
        final View button = offline.findViewById(R.id.no_internet);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(offline.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

        TestSupport.connectWifi();
        // A new activity is built after connecting, so the connectivity check made during its
        // setup sees the WIFI network.
        assertEquals(View.GONE, Robolectric.setupActivity(MainActivity.class).findViewById(R.id.no_internet).getVisibility());
    }

    @Test
    public void urlExtraOpensLinkAndMarksThatItemRead() {
        // A third unread item gives the new-intent path a target distinct from the item opened at
        // launch.
        final Item other = TestSupport.store(dao, "Other", "https://news.example/other", 1_600_000_000_000L, true);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.ARGS_URL, newer.link)).setup();
        final ShadowActivity shadow = shadowOf(controller.get());
        assertEquals(newer.link, shadow.getNextStartedActivity().getDataString());
        assertFalse(dao.queryForId(newer.id).unread);
        // Recreating reuses the launch intent, yet no second browser start is expected, so a URL
        // is acted on once rather than replayed after a restart.
        controller.recreate();
        assertNull(shadow.getNextStartedActivity());

        // newIntent delivers onNewIntent to the running activity, which must open the link and
        // mark that item read.
        controller.newIntent(new Intent().putExtra(MainActivity.ARGS_URL, other.link));
        final Intent opened = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(other.link, opened.getDataString());
        assertFalse(dao.queryForId(other.id).unread);

        // An empty URL must open nothing.
        controller.newIntent(new Intent().putExtra(MainActivity.ARGS_URL, ""));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void reloadBroadcastReloadsListWithRequestedToast() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // Stored after the activity has loaded, so only a reload can show it. Its larger timestamp
        // should put it at position 0.
        TestSupport.store(dao, "Fresh", "https://news.example/fresh", 1_800_000_000_000L, true);

        // The literal action and extra names must match what the activity registers for and reads.
        broadcasts.sendBroadcast(new Intent("broadcast_reload").putExtra("showSuccessToast", true));
        // LocalBroadcastManager delivers through a main-thread handler, so the looper is idled
        // before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        final ListAdapter adapter = list(activity).getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals("Fresh", ((Item) adapter.getItem(0)).title);
        assertEquals(activity.getString(R.string.list_updated), ShadowToast.getTextOfLatestToast());

        // The fail flag alone should produce the failure toast.
        broadcasts.sendBroadcast(new Intent("broadcast_reload").putExtra("showFailToast", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.list_updated_fail), ShadowToast.getTextOfLatestToast());
    }
}
