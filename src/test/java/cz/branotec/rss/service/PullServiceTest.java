/*
 * Checks that each start command of PullService reschedules its repeating alarm from the currently
 * stored interval and starts exactly one pull. AsyncTask work is captured in a list instead of
 * run. The interval is changed between two start commands, and the shadow AlarmManager is then
 * read for a single alarm carrying the second interval.
 */
package cz.branotec.rss.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import cz.branotec.rss.utils.MyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullServiceTest {

    @Test
    public void eachStartReplacesTheRepeatingAlarmWithTheStoredIntervalAndPullsOnce() {
        // The pulls are only collected: the service's fixed feed address can't be reached here.
        final List<Runnable> pulls = new ArrayList<>();
        // Every AsyncTask runnable is added to the list and never run, so the list size counts the
        // pulls started.
        ShadowPausedAsyncTask.overrideExecutor(pulls::add);
        final Application app = RuntimeEnvironment.getApplication();
        final MyPreferences preferences = new MyPreferences(app);
        preferences.putPullIntervalInSeconds(120);
        // The first start command runs while the stored interval is 120 seconds.
        final ServiceController<PullService> controller = Robolectric.buildService(PullService.class).create().startCommand(0, 1);
        preferences.putPullIntervalInSeconds(300);

        controller.startCommand(0, 2);

        final List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // A single alarm after two starts shows that the second start replaced the first alarm
        // rather than adding another.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        // 300 s × 1000 gives 300_000 ms. A value of 120_000 would mean the interval was read only
        // once, at create.
        assertEquals(300_000L, alarms.get(0).getIntervalMs());
        // One captured pull per start command.
        assertEquals(2, pulls.size());
    }
}
