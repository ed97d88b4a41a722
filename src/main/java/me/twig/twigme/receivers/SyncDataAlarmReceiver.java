/*
 * Keeps a repeating wake-up alarm that makes this receiver queue SyncDataService on each firing.
 * Unlike the card-interaction and task-form receivers, it queues without checking whether the
 * service is already running.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.services.SyncDataService;

public class SyncDataAlarmReceiver extends WakefulBroadcastReceiver
{
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private static final long REPEAT_TIME = 1000 * 60;
    /**
     * Same name as the constant in other receivers but a distinct value, so each receiver's alarm
     * is scheduled and cancelled independently.
     */
    private static final int SYNC_DATA_SERVICE_UID = 1194913;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // No running check is made here, so every firing calls enqueueWork.
        SyncDataService.enqueueWork(context, new Intent(context, SyncDataService.class));
    }

    /**
     * Sets a repeating alarm that fires every given number of minutes. When the
     * alarm fires, the app broadcasts an Intent to this WakefulBroadcastReceiver.
     */
    public void setAlarm(Context context, int period)
    {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncDataAlarmReceiver.class);
        // Calling setAlarm again reuses this PendingIntent, and setInexactRepeating then replaces
        // the earlier schedule with the new period.
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long firstMillis = SystemClock.elapsedRealtime();
        firstMillis += 3000; // first alarm three seconds from now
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
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, SyncDataAlarmReceiver.class);

        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, intent, 0);
        if (alarmMgr != null)
        {
            alarmMgr.cancel(alarmIntent);
        }
    }
}
