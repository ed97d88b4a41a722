/*
 * Binds the settings screen's switches, spinners and buttons directly to the default
 * SharedPreferences, writing each change as it happens with apply(), so there is no separate save
 * step. bindSwitch and bindSpinner wire the simple controls. The two quiet-hour bounds live in
 * fields and are always written back together as one string. The notification tone goes through
 * the system ringtone picker and comes back in onActivityResult. The result is set to OK with
 * languageChanged false at creation, and replaced when the language screen reports a change.
 */
package me.twig.twigme.activities;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.Locale;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.util.Utils;

/**
 * The user's settings, each kept in the default SharedPreferences under the key and in the form
 * that its reader takes: TwigMeGcmListenerService (notifications: muteNotificationAll,
 * muteNotificationTone, notificationTone "DEFAULT_SOUND" or a ringtone URI, vibrateNotification
 * in ms, showNotificationInBetweenTimeOnly, show_notification_in_between_time "HH:mm-HH:mm") and
 * MainActivity (wifiBackgroundScanService, wifiBackgroundScanServiceFrequency in minutes,
 * useFrontCameraAlways). Also the language and log out. Started for result 1, after which
 * MainActivity applies the settings; "languageChanged" tells it to restart.
 */
public class UserSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the two screens started for result, matched in onActivityResult.
     */
    private static final int REQUEST_TONE = 2;
    private static final int REQUEST_LANGUAGE = 931;
    /**
     * Stored instead of a URI when the tone is the system default notification sound.
     */
    private static final String DEFAULT_SOUND = "DEFAULT_SOUND";
    private static final String QUIET_HOURS = "show_notification_in_between_time";

    SharedPreferences preferences;
    Button btnTone;
    Button btnQuietStart;
    Button btnQuietEnd;
    Button btnLogout;
    /**
     * Defaults used when no quiet-hours range has been stored yet.
     */
    private String quietStart = "00:00";
    private String quietEnd = "23:59";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        bindSwitch(R.id.switchMuteAll, "muteNotificationAll");
        bindSwitch(R.id.switchMuteTone, "muteNotificationTone");
        bindSwitch(R.id.switchQuietHours, "showNotificationInBetweenTimeOnly");
        bindSwitch(R.id.switchWifiScan, "wifiBackgroundScanService");
        bindSwitch(R.id.switchFrontCamera, "useFrontCameraAlways");
        bindSpinner(R.id.spnVibrate, R.array.vibrate_names, R.array.vibrate_values, "vibrateNotification", "500");
        bindSpinner(R.id.spnWifiScanFrequency, R.array.wifi_scan_frequency_names, R.array.wifi_scan_frequency_values,
                "wifiBackgroundScanServiceFrequency", "5");

        // For example, "22:00-07:00" gives start 22:00 and end 07:00; a stored value that does not
        // split into exactly two parts leaves the defaults.
        String[] quietHours = preferences.getString(QUIET_HOURS, quietStart + "-" + quietEnd).split("-");
        if (quietHours.length == 2) {
            quietStart = quietHours[0];
            quietEnd = quietHours[1];
        }
        btnQuietStart = (Button) findViewById(R.id.btnQuietHoursStart);
        btnQuietEnd = (Button) findViewById(R.id.btnQuietHoursEnd);
        btnTone = (Button) findViewById(R.id.btnNotificationTone);
        btnLogout = (Button) findViewById(R.id.btnLogout);
        btnQuietStart.setOnClickListener(this);
        btnQuietEnd.setOnClickListener(this);
        btnTone.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        findViewById(R.id.btnLanguage).setOnClickListener(this);
        // Button labels are filled after the stored values are loaded so they show the current
        // settings.
        showQuietHours();
        showTone();

        // The result is set before any interaction, so leaving with back still returns OK with
        // languageChanged false.
        setLanguageChanged(false);
    }

    private void bindSwitch(int id, final String key) {
        Switch view = (Switch) findViewById(id);
        // A switch whose key was never stored starts off.
        view.setChecked(preferences.getBoolean(key, false));
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Each toggle is written immediately with apply.
                preferences.edit().putBoolean(key, checked).apply();
            }
        });
    }

    /**
     * A spinner showing the names of namesId and keeping the value at the same position of
     * valuesId, as a String.
     */
    private void bindSpinner(int id, int namesId, int valuesId, final String key, String defaultValue) {
        Spinner spinner = (Spinner) findViewById(id);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, namesId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        final String[] values = getResources().getStringArray(valuesId);
        // The stored string is looked up among the values, not the names; no match leaves the
        // spinner's own initial selection.
        int selected = Arrays.asList(values).indexOf(preferences.getString(key, defaultValue));
        if (selected >= 0) {
            spinner.setSelection(selected);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The value at the chosen position is stored, so names and values must line up
                // position by position.
                preferences.edit().putString(key, values[position]).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnQuietHoursStart:
                pickQuietHour(true);
                break;
            case R.id.btnQuietHoursEnd:
                pickQuietHour(false);
                break;
            case R.id.btnNotificationTone:
                Intent toneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                // The picker offers the default entry, hides silent, and starts on the current
                // tone.
                toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, toneUri());
                startActivityForResult(toneIntent, REQUEST_TONE);
                break;
            case R.id.btnLanguage:
                startActivityForResult(new Intent(this, LanguageSettingsActivity.class), REQUEST_LANGUAGE);
                break;
            case R.id.btnLogout:
                logout();
                break;
        }
    }

    private void pickQuietHour(final boolean start) {
        // The current bound in HH:mm is split so the dialog opens at that hour and minute.
        String[] time = (start ? quietStart : quietEnd).split(":");
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                String chosen = String.format(Locale.US, "%02d:%02d", hour, minute);
                if (start) {
                    quietStart = chosen;
                } else {
                    quietEnd = chosen;
                }
                // Both bounds are stored together; for example picking 23:30 as the end with start
                // 22:00 stores "22:00-23:30".
                preferences.edit().putString(QUIET_HOURS, quietStart + "-" + quietEnd).apply();
                showQuietHours();
            }
        }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), true).show();
    }

    private void showQuietHours() {
        btnQuietStart.setText(quietStart);
        btnQuietEnd.setText(quietEnd);
    }

    private Uri toneUri() {
        String tone = preferences.getString("notificationTone", DEFAULT_SOUND);
        // The sentinel maps to the system default notification URI; anything else is parsed as a
        // stored URI.
        return DEFAULT_SOUND.equals(tone) ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(tone);
    }

    private void showTone() {
        String title = getString(R.string.settings_tone_default);
        if (!DEFAULT_SOUND.equals(preferences.getString("notificationTone", DEFAULT_SOUND))) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, toneUri());
            // When no Ringtone can be made for the URI, its last path segment is shown instead of
            // a title.
            title = ringtone != null ? ringtone.getTitle(this) : toneUri().getLastPathSegment();
        }
        btnTone.setText(getString(R.string.settings_tone, title));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or language screen changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_TONE) {
            Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null pick or the default URI is stored as the sentinel, so the default stays tied
            // to the system setting.
            String tone = picked == null || RingtoneManager.isDefault(picked) ? DEFAULT_SOUND : picked.toString();
            preferences.edit().putString("notificationTone", tone).apply();
            showTone();
        } else if (requestCode == REQUEST_LANGUAGE && data.getBooleanExtra("languageChanged", false)) {
            // MainActivity restarts the app in the new language.
            setLanguageChanged(true);
            // The screen closes right after marking the change so the caller can act on it.
            finish();
        }
    }

    private void setLanguageChanged(boolean languageChanged) {
        Intent data = new Intent();
        data.putExtra("languageChanged", languageChanged);
        // Always RESULT_OK; only the languageChanged extra varies.
        setResult(RESULT_OK, data);
    }

    /**
     * Logs out as MainActivity.logout does: the sign-in screen replaces every screen.
     */
    private void logout() {
        // Disabled so logout cannot be requested twice while the call runs.
        btnLogout.setEnabled(false);
        TwigmeAPI.logout(this, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                Utils.showToast(getApplicationContext(), getString(R.string.youHaveLoggedOut));
                Intent intent = new Intent(UserSettingsActivity.this, AuthenticationActivity.class);
                // NEW_TASK with CLEAR_TASK removes every existing screen, leaving only the sign-in
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // On failure the button is enabled again so the user can retry.
                btnLogout.setEnabled(true);
                Utils.showToast(getApplicationContext(), result.getFailureMessage());
            }
        });
    }
}
