package me.twig.twigme.services.wifiscan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Repeating alarm of the background Wi-Fi scan: each delivery starts WifiScanSchedulingService
 * under a wake lock, which the service releases with completeWakefulIntent when its scan is done.
 * Set and cancelled from MainActivity.backgroundScanServiceSetup.
 */
public class WifiScanAlarmReceiver extends WakefulBroadcastReceiver
{
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private static final long REPEAT_TIME = 1000 * 60;
    private static final int WIFI_SCAN_SERVICE_UID = 1195013;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent serviceIntent = new Intent(context, WifiScanSchedulingService.class);
        startWakefulService(context, serviceIntent);
    }

    /**
     * Sets a repeating alarm that fires every interval minutes, replacing one set before.
     */
    public void setAlarm(Context context, int interval)
    {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WifiScanAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, WIFI_SCAN_SERVICE_UID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long firstMillis = SystemClock.elapsedRealtime();
        firstMillis += 3000; // first alarm three seconds from now
        long intervalMillis = REPEAT_TIME * interval;
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                firstMillis,
                intervalMillis, alarmIntent);
    }

    /**
     * Cancels the alarm; the request code and intent match those of setAlarm.
     */
    public void cancelAlarm(Context context)
    {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WifiScanAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, WIFI_SCAN_SERVICE_UID, intent, 0);
        if (alarmMgr != null)
        {
            alarmMgr.cancel(alarmIntent);
        }
    }
}
