/*
 * Schedules and cancels a repeating wake-up alarm whose broadcasts come back to this receiver,
 * which then queues SyncCardInteractionService unless Utils reports it already running. setAlarm
 * and cancelAlarm each rebuild the AlarmManager and PendingIntent themselves, so cancelAlarm works
 * from any new instance, not only the one that set the alarm.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.logger.Log;
import me.twig.twigme.services.SyncCardInteractionService;
import me.twig.twigme.util.Utils;

public class CardInteractionSyncAlarmReceiver extends WakefulBroadcastReceiver
{
    /**
     * Reassigned on every setAlarm and cancelAlarm call; nothing reads these fields across calls.
     */
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    /**
     * One minute in milliseconds; setAlarm multiplies it by the period in minutes.
     */
    private static final long REPEAT_TIME = 1000 * 60;
    /**
     * Request code used by both setAlarm and cancelAlarm; the cancel matches the scheduled alarm
     * because both pair it with the same target class.
     */
    private static final int SYNC_DATA_SERVICE_UID = 1194813;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // When Utils reports the service running, this firing only logs and queues nothing; the
        // next firing checks again.
        if (!Utils.isServiceRunning(context, SyncCardInteractionService.class))
        {
            SyncCardInteractionService.enqueueWork(context, new Intent(context, SyncCardInteractionService.class));
        } else
        {
            Log.e("TwigMe", "Service is already running so not starting service");
        }
    }

    /**
     * Sets a repeating alarm that fires every given number of minutes. When the
     * alarm fires, the app broadcasts an Intent to this WakefulBroadcastReceiver.
     */
    public void setAlarm(Context context, int period)
    {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CardInteractionSyncAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long firstMillis = SystemClock.elapsedRealtime();
        firstMillis += 3000; // first alarm three seconds from now
        // For example, period 15 gives 60,000 × 15 = 900,000 ms; inexact repeating lets the system
        // shift each firing to batch it with other alarms.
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
        Intent intent = new Intent(context, CardInteractionSyncAlarmReceiver.class);
        // Flags 0 still yields a PendingIntent equal to the scheduled one, since matching depends
        // on request code and intent, not on flags.
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, intent, 0);
        if (alarmMgr != null)
        {
            alarmMgr.cancel(alarmIntent);
        }
    }
}
