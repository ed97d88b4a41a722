/*
 * Checks WifiScanAlarmReceiver's repeating alarm. Setting it twice must leave one alarm with the
 * later interval, and firing it must start WifiScanSchedulingService. Cancelling it must leave no
 * alarm.
 */
package me.twig.twigme.services.wifiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WifiScanAlarmReceiverTest {

    @Test
    public void alarmStartsTheScanServiceEveryIntervalUntilCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        WifiScanAlarmReceiver receiver = new WifiScanAlarmReceiver();
        // The second call replaces the first, so one alarm remains; the interval shows the
        // argument is in minutes: 10 gives 10 × 60 × 1000 = 600000 ms.
        receiver.setAlarm(app, 5);
        receiver.setAlarm(app, 10);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(10 * 60 * 1000L, alarm.getIntervalMs());

        // Replays the alarm's saved intent on a new receiver, as the alarm going off would.
        new WifiScanAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(WifiScanSchedulingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        new WifiScanAlarmReceiver().cancelAlarm(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
