/*
 * Follows a location-sharing period from start to end. Picking a period and pressing start must
 * start LTShareLocationService and schedule exactly one ELAPSED_REALTIME_WAKEUP alarm at the
 * period's end. That alarm's intent targets LocationTrackingOffAlarmReceiver, which must start the
 * service with the stopService extra. The service then stops itself, and once destroyed it must
 * leave no alarm scheduled.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Spinner;

import me.twig.twigme.R;
import me.twig.twigme.receivers.LocationTrackingOffAlarmReceiver;
import me.twig.twigme.services.LTShareLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LTShareLocationActivityTest {

    @Test
    public void sharingStartArmsItsPeriodsEndWhichStopsTheServiceAndIsCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        LTShareLocationActivity screen = Robolectric.buildActivity(LTShareLocationActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.spnShareLocationPeriod)).setSelection(1);
        // Read before the click, because the expected trigger time is this value plus 30 × 60 ×
        // 1000 = 1,800,000 ms exactly; Robolectric's clock does not advance by itself.
        long now = SystemClock.elapsedRealtime();
        screen.findViewById(R.id.btnShareLocationStart).performClick();

        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(LTShareLocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(now + 30 * 60 * 1000L, alarm.getTriggerAtMs());

        // the period's end asks the service to stop; the stopped service drops the alarm
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocationTrackingOffAlarmReceiver.class.getName(), alarmIntent.getComponent().getClassName());
        // Calling onReceive with the alarm's saved intent delivers the alarm without moving the
        // clock forward.
        new LocationTrackingOffAlarmReceiver().onReceive(app, alarmIntent);
        Intent stop = shadowOf(app).getNextStartedService();
        assertTrue(stop.getBooleanExtra("stopService", false));
        // startCommand(0, 1) hands the stop intent to onStartCommand with flags 0 and start id 1.
        ServiceController<LTShareLocationService> service = Robolectric.buildService(LTShareLocationService.class, stop).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
