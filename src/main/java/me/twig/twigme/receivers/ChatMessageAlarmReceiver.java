/*
 * Runs a repeating wake-up alarm that broadcasts to this receiver, which starts
 * ChatUnsentMessageService through startWakefulService on every firing, with no check for a
 * running service. Setup and cancellation each rebuild their PendingIntent from the same request
 * code and target class, so any instance can cancel.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.services.chat.ChatUnsentMessageService;

public class ChatMessageAlarmReceiver extends WakefulBroadcastReceiver
{

    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private static final long REPEAT_TIME = 1000 * 60;
    /**
     * Differs from the other receivers' request codes, so this alarm is scheduled and cancelled on
     * its own; cancelAlarm depends on reusing it.
     */
    private static final int CHAT_MESSAGE_SERVICE_UID = 1194912;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent serviceIntent = new Intent(context, ChatUnsentMessageService.class);

        // startWakefulService holds a wake lock until the service calls completeWakefulIntent with
        // this intent, keeping the device awake while the service starts.
        startWakefulService(context, serviceIntent);
    }

    /**
     * Sets a repeating alarm that fires every given number of minutes. When the
     * alarm fires, the app broadcasts an Intent to this WakefulBroadcastReceiver.
     */
    public void setAlarm(Context context, int period)
    {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ChatMessageAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, CHAT_MESSAGE_SERVICE_UID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long firstMillis = SystemClock.elapsedRealtime();
        firstMillis += 3000; // first alarm three seconds from now
        // Period 5 gives 300,000 ms; the first firing is 3 s after the call, on the
        // elapsed-realtime clock, which keeps counting during sleep.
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
        Intent intent = new Intent(context, ChatMessageAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, CHAT_MESSAGE_SERVICE_UID, intent, 0);
        if (alarmMgr != null)
        {
            alarmMgr.cancel(alarmIntent);
        }
    }
}
