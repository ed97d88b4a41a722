/*
 * Tests that UserSettingsActivity writes each choice to the default SharedPreferences under the
 * keys and formats the app's readers use, shows them again on a new instance, reports a language
 * change, and logs out. Toggles, spinners, time pickers and the ringtone picker are driven through
 * the shadowed main looper and through receiveResult for activities started for a result. The
 * language is set on LanguageSettingsActivity, and its result is forwarded to settings. The logout
 * test first logs in against the stub server with SignupActivityTest.Result, then waits for the
 * sign-in screen to be started.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.concurrent.Callable;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.LanguageHelper;
import me.twig.twigme.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    /**
     * The application context, whose default preferences and language the assertions read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachChoiceIsKeptAndReadBackAsItsReaderReadsIt() {
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        // A click on each switch turns it on from its off default, as the true values asserted
        // below require.
        for (int id : new int[]{R.id.switchMuteAll, R.id.switchMuteTone, R.id.switchQuietHours, R.id.switchWifiScan, R.id.switchFrontCamera}) {
            settings.findViewById(id).performClick();
        }
        ((Spinner) settings.findViewById(R.id.spnVibrate)).setSelection(3);
        ((Spinner) settings.findViewById(R.id.spnWifiScanFrequency)).setSelection(2);
        // Runs the spinner selection callbacks. Position 3 is kept as vibrate "1000" and position
        // 2 as scan frequency "30", per the asserts below.
        shadowOf(Looper.getMainLooper()).idle();
        // The two picks are kept together as "22:30-07:05", each zero-padded to two digits.
        pickTime(settings, R.id.btnQuietHoursStart, 22, 30);
        pickTime(settings, R.id.btnQuietHoursEnd, 7, 5);
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        settings.btnTone.performClick();
        ShadowActivity shadow = shadowOf(settings);
        // The tone button starts the system ringtone picker for a result. The chosen URI is fed
        // back with receiveResult.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        // As TwigMeGcmListenerService and MainActivity read them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each value is read with the same key and default as the app's readers. Vibrate and
        // frequency are stored as strings and parsed to ints.
        assertTrue(prefs.getBoolean("muteNotificationAll", false));
        assertTrue(prefs.getBoolean("muteNotificationTone", false));
        assertEquals(tone, Uri.parse(prefs.getString("notificationTone", "DEFAULT_SOUND")));
        assertEquals(1000, Integer.parseInt(prefs.getString("vibrateNotification", "500")));
        assertTrue(prefs.getBoolean("showNotificationInBetweenTimeOnly", false));
        assertEquals("22:30-07:05", prefs.getString("show_notification_in_between_time", "00:00-23:59"));
        assertTrue(prefs.getBoolean("wifiBackgroundScanService", false));
        assertEquals(30, Integer.parseInt(prefs.getString("wifiBackgroundScanServiceFrequency", "5")));
        assertTrue(prefs.getBoolean("useFrontCameraAlways", false));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The default of true means this passes only if the extra is present and set to false.
        assertFalse(shadow.getResultIntent().getBooleanExtra("languageChanged", true));

        // Shown again as chosen; a tone set back to the default is kept as DEFAULT_SOUND.
        UserSettingsActivity again = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        // A new instance shows the stored values: the switch, the spinner position and the
        // quiet-hours start time.
        assertTrue(((Switch) again.findViewById(R.id.switchWifiScan)).isChecked());
        assertEquals(3, ((Spinner) again.findViewById(R.id.spnVibrate)).getSelectedItemPosition());
        assertEquals("22:30", again.btnQuietStart.getText().toString());
        again.btnTone.performClick();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
        // Picking the system default notification sound stores "DEFAULT_SOUND" instead of its URI.
        assertEquals("DEFAULT_SOUND", prefs.getString("notificationTone", null));

        // The language is chosen on its own screen and reported back for the restart.
        again.findViewById(R.id.btnLanguage).performClick();
        // The language button starts LanguageSettingsActivity for a result.
        Intent languageIntent = shadowOf(again).getNextStartedActivityForResult().intent;
        LanguageSettingsActivity language = Robolectric.buildActivity(LanguageSettingsActivity.class, languageIntent).setup().get();
        ((RadioGroup) language.findViewById(R.id.radioGroupLanguages)).check(2);
        // Checking the radio with id 2 stores "hi" at once and finishes the language screen.
        assertEquals("hi", LanguageHelper.getLanguage(context));
        assertTrue(language.isFinishing());
        shadowOf(again).receiveResult(languageIntent, shadowOf(language).getResultCode(), shadowOf(language).getResultIntent());
        // Once the language result is forwarded, settings reports languageChanged true and
        // finishes, leaving the restart to its caller.
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("languageChanged", false));
        assertTrue(again.isFinishing());
        // onAttach gives a context whose resources use the stored language.
        assertEquals("hi", LanguageHelper.onAttach(context).getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void logOutEndsTheSessionAndOpensSignIn() throws Exception {
        SignupActivityTest.Result login = new SignupActivityTest.Result();
        // A real login against the stub server. On failure, the server's message becomes the
        // assertion message.
        TwigmeAPI.loginTwigMe(context, "alice@example.com", "alice123", null, login);
        assertTrue(login.reply().getFailureMessage(), Utils.checkUserIsLoggedIn(context));

        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        settings.btnLogout.performClick();
        final ShadowActivity shadow = shadowOf(settings);
        // Logout completes asynchronously. peek does not consume the queued start, so
        // getNextStartedActivity below still sees it.
        me.twig.twigme.AppJobsTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadow.peekNextStartedActivity() != null;
            }
        });
        assertEquals(AuthenticationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertFalse(Utils.checkUserIsLoggedIn(context));
    }

    /**
     * Opens the time dialog from the button, sets the time and presses OK as a user would. It then
     * idles the looper so the chosen time is stored and shown before the next step.
     */
    private static void pickTime(UserSettingsActivity settings, int buttonId, int hour, int minute) {
        settings.findViewById(buttonId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
