/*
 * Schedules a single wake-up alarm a given number of minutes ahead; when it fires, this receiver
 * starts LTShareLocationService with the boolean extra "stopService" set to true. cancelAlarm
 * rebuilds the same PendingIntent to remove an alarm that has not fired yet.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.services.LTShareLocationService;

public class LocationTrackingOffAlarmReceiver extends WakefulBroadcastReceiver
{
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private static final int LOCATION_TRACKING_SHARE_SERVICE_UID = 1294812;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent serviceIntent = new Intent(context, LTShareLocationService.class);
        serviceIntent.putExtra("stopService", true);
        // The wake lock taken here lasts until the service calls completeWakefulIntent with this
        // intent.
        startWakefulService(context, serviceIntent);
    }

    /**
     * Sets a one-time alarm.
     */
    public void setAlarm(Context context, long expiryTimeIntervalInMinutes)
    {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, LocationTrackingOffAlarmReceiver.class);

        alarmIntent = PendingIntent.getBroadcast(context, LOCATION_TRACKING_SHARE_SERVICE_UID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long expiryTime = SystemClock.elapsedRealtime();

        // expiryTimeIntervalInMinutes is a long, so the product is computed in long arithmetic; 30
        // minutes adds 1,800,000 ms.
        expiryTime = expiryTime + (1000 * 60 * expiryTimeIntervalInMinutes); //in minutes

        // set fires once; calling setAlarm again replaces the pending alarm because the
        // PendingIntent matches, which restarts the countdown.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, expiryTime, alarmIntent);
    }

    /**
     * Cancels the alarm.
     */
    public void cancelAlarm(Context context)
    {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LocationTrackingOffAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, LOCATION_TRACKING_SHARE_SERVICE_UID, intent, 0);
        if (alarmMgr != null)
        {
            alarmMgr.cancel(alarmIntent);
        }
    }
}
