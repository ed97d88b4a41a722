/*
 * Drives the periodic offline fetch of project task forms. setAlarm schedules a repeating wake-up
 * alarm, each firing queues OfflineProjectTaskFetchService unless Utils reports it running, and
 * that service calls cancelAlarm once nothing is left to fetch. Each step logs at error level
 * under the "TwigMe" tag. Both alarm methods rebuild their own AlarmManager and PendingIntent, so
 * a newly made instance can cancel.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.logger.Log;
import me.twig.twigme.services.OfflineProjectTaskFetchService;
import me.twig.twigme.util.Utils;

public class OfflineProjectTasksFormFetchAlarmReceiver extends WakefulBroadcastReceiver
{

    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private static final long REPEAT_TIME = 1000 * 60;
    /**
     * Its value differs from the same-named constant in SyncDataAlarmReceiver, so the two alarms
     * never replace each other.
     */
    private static final int SYNC_DATA_SERVICE_UID = 1194613;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.e("TwigMe", "Project Tasks Form alarm received");
        // If a fetch is still in progress this firing is dropped, and the next firing tries again.
        if (!Utils.isServiceRunning(context, OfflineProjectTaskFetchService.class))
        {
            OfflineProjectTaskFetchService.enqueueWork(context, new Intent(context, OfflineProjectTaskFetchService.class));
        } else
        {
            Log.e("TwigMe", "Project Task From Service is already running so not starting service");
        }
    }

    /**
     * Sets a repeating alarm that fires every given number of minutes. When the
     * alarm fires, the app broadcasts an Intent to this WakefulBroadcastReceiver.
     */
    public void setAlarm(Context context, int period)
    {
        Log.e("TwigMe", "Project Tasks Form alarm set");
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, OfflineProjectTasksFormFetchAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long firstMillis = SystemClock.elapsedRealtime();
        firstMillis += 3000; // first alarm three seconds from now
        // With period 30 the interval is 1,800,000 ms; the first firing comes 3 s after the call.
        long intervalMillis = REPEAT_TIME * period;
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                firstMillis,
                intervalMillis, alarmIntent);
    }

    /**
     * Cancels the alarm.
     */
    public void cancelAlarm(Context context)
    {
        Log.e("TwigMe", "Project Tasks Form alarm cancelled");
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, OfflineProjectTasksFormFetchAlarmReceiver.class);

        // Matches the PendingIntent built in setAlarm by request code and target class, which is
        // what cancel needs; flags play no part in the match.
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, intent, 0);
        if (alarmMgr != null)
        {
            alarmMgr.cancel(alarmIntent);
        }
    }
}
