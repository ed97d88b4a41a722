/*
 * Lets the user start and stop sharing this device's location for a chosen period, and shows
 * whether sharing is running. onCreate takes the action data from the intent, or builds a default
 * JSON action, wires the two buttons and sets the controls from whether LTShareLocationService is
 * already running. Start hands the action data to the service and arms
 * LocationTrackingOffAlarmReceiver with the minutes picked in the spinner. Stop only stops the
 * service. showStatus keeps the controls consistent with the current state.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.receivers.LocationTrackingOffAlarmReceiver;
import me.twig.twigme.services.LTShareLocationService;
import me.twig.twigme.util.Utils;

/**
 * Starts and stops sharing this device's location (MainActivity.initLocationTrack). Sharing runs in
 * LTShareLocationService with "shared_action_data", the SHARE_LOCATION action; without one (the
 * drawer's entry) the locations go to Constants.LOCATION_TRACKING_URL. Start arms
 * LocationTrackingOffAlarmReceiver for the chosen period, which ends the sharing.
 */
public class LTShareLocationActivity extends BaseActivity {

    /**
     * JSON action passed to the service; after onCreate it is never null or empty.
     */
    private String sharedActionData;
    TextView txtStatus;
    Spinner spnPeriod;
    Button btnStart;
    Button btnStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lt_share_location);
        sharedActionData = getIntent().getStringExtra("shared_action_data");
        if (sharedActionData == null || sharedActionData.length() == 0) {
            sharedActionData = defaultSharedAction();
        }
        txtStatus = (TextView) findViewById(R.id.txtShareLocationStatus);
        spnPeriod = (Spinner) findViewById(R.id.spnShareLocationPeriod);
        btnStart = (Button) findViewById(R.id.btnShareLocationStart);
        btnStop = (Button) findViewById(R.id.btnShareLocationStop);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSharing();
            }
        });
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSharing();
            }
        });
        // The state comes from the running service, so reopening the screen after a start still
        // shows sharing as on.
        showStatus(Utils.isServiceRunning(this, LTShareLocationService.class));
    }

    /**
     * Default action: {"share_location": true, "startUrl": LOCATION_TRACKING_URL, "startMethod":
     * METHOD_POST}, as a string.
     */
    private static String defaultSharedAction() {
        try {
            return new JSONObject().put("share_location", true).put("startUrl", Constants.LOCATION_TRACKING_URL)
                    .put("startMethod", Constants.METHOD_POST).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startSharing() {
        Intent service = new Intent(this, LTShareLocationService.class);
        service.putExtra("shared_action_data", sharedActionData);
        startService(service);
        // The minutes array is indexed by spinner position, so it must list the same periods in
        // the same order as the spinner's entries; position 2 picks the third value.
        int minutes = getResources().getIntArray(R.array.share_location_period_minutes)[spnPeriod.getSelectedItemPosition()];
        // The application context is used so the alarm does not depend on this activity staying
        // alive.
        new LocationTrackingOffAlarmReceiver().setAlarm(getApplicationContext(), minutes);
        showStatus(true);
    }

    private void stopSharing() {
        // The service cancels the period's alarm when it stops.
        stopService(new Intent(this, LTShareLocationService.class));
        showStatus(false);
    }

    private void showStatus(boolean sharing) {
        txtStatus.setText(sharing ? R.string.share_location_on : R.string.share_location_off);
        // The period is read only when sharing starts, so it stays locked while sharing runs.
        spnPeriod.setEnabled(!sharing);
        btnStart.setEnabled(!sharing);
        btnStop.setEnabled(sharing);
    }
}
