package cz.branotec.rss.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cz.branotec.rss.utils.DownloadAsyncTask;
import cz.branotec.rss.utils.MyPreferences;

/**
 * <b>Service that pulls data from xml feed and schedules repeated pulls by the stored pull interval.</b>
 * <p>
 * See also {@link android.app.Service}, {@link AlarmManager#setInexactRepeating}.
 *
 */
public class PullService extends Service {
    /** The logging TAG. */
    private static final String TAG = PullService.class.getName();


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "-- onCreate() --");
    }

    /**
     * Binding is not supported.
     *
     * @param intent The Intent that was used to bind to this service.
     * @return Always null.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reschedules the repeating pull and starts one download.
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start cancels and re-creates the repeating alarm, so starting the service again
        // applies a changed interval.
        Log.d(TAG, "-- onStartCommand(" + intent + ", " + flags + ", " + startId + ") --");

        // for scheduling calls
        final Intent pullServiceIntent = new Intent(this, this.getClass());
        // The same request code and intent yield the same PendingIntent each time. That is what
        // lets cancel remove the alarm scheduled earlier.
        final PendingIntent pendingIntent = PendingIntent.getService(this, 0, pullServiceIntent, 0);

        // get current pull interval setting
        final MyPreferences myPreferences = new MyPreferences(this);
        // Seconds to millis: the default 3600 seconds gives 3,600,000 ms.
        final long pullIntervalMillis = myPreferences.getPullIntervalInSeconds() * 1000L;
        Log.d(TAG, "new pull interval = " + pullIntervalMillis);

        // get system service
        final AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // cancel the alarm scheduled earlier
        alarm.cancel(pendingIntent);
        // schedule the repeating alarm
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + pullIntervalMillis,
                pullIntervalMillis,
                pendingIntent);

        // start one pull now
        final String url = "https://www.blog-feed.example/?feed=rss2";
        // One pull runs on every start. The alarm fires first one interval later.
        final DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(PullService.this, url);
        downloadAsyncTask.execute();

        // recreate the service if it shuts down, without redelivering the intent
        return START_STICKY;
    }
}
