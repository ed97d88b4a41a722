/*
 * Drives account creation end to end against the stub server, covering an email account from the
 * sign-in screen and a phone account activated by a one-time code. Screens are opened and their
 * started intents collected with AppJobsTest's open, started and await helpers. Server-issued
 * activation links and codes are read from the debug fields of direct TwigmeAPI calls, which
 * Result turns into blocking calls. Each test ends by checking that the main screen received a
 * dashboard response holding "loginToken" and that the user's identifier was stored.
 */
package me.twig.twigme.activities;

import static me.twig.twigme.AppJobsTest.await;
import static me.twig.twigme.AppJobsTest.open;
import static me.twig.twigme.AppJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.net.URL;
import java.util.Random;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.util.StoredData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-up against the stub server (127.0.0.1:8585), from the sign-in screen to a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    /**
     * The application context used for the direct API calls and for reading stored user data.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newEmailLeadsThroughLoginToSignupAndTheCreatedAccountLogsIn() throws Exception {
        // nanoTime makes the email unique per run, so the stub server always sees a new user.
        final String email = "new" + System.nanoTime() + "@example.com";
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.email_phone)).setText(email);
        auth.findViewById(R.id.btnNext).performClick();
        // Business-only login: every user goes to login; choosing the business in its spinner
        // sends a new user on to sign-up.
        LoginActivity businessChoice = open(LoginActivity.class, started(auth, LoginActivity.class));
        ((Spinner) businessChoice.findViewById(R.id.spnSelectMyBusiness)).setSelection(0);
        // Choosing the business sends this not-yet-registered email on to sign-up, with the email
        // carried as "username".
        Intent signup = started(businessChoice, SignupActivity.class);
        assertEquals(email, signup.getStringExtra("username"));

        // A name is needed; an existing user is refused by the server.
        SignupActivity screen = open(SignupActivity.class, signup);
        // Only a password is filled in, so the click stops on the empty name and sets an error on
        // it.
        screen.txtPassword.setText("secret1");
        screen.btnSignup.performClick();
        assertNotNull(screen.txtName.getError());
        screen.txtName.setText("New Person");
        // An address the server already knows: the click sends a request that is refused.
        screen.txtUsername.setText("alice@example.com");
        screen.btnSignup.performClick();
        // The button is re-enabled once the refused request completes, and no screen is opened
        // after the refusal.
        await(screen.btnSignup::isEnabled);
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.txtUsername.setText(email);
        screen.btnSignup.performClick();
        // With the fresh email, sign-up succeeds, opens login with the same username and finishes
        // itself.
        Intent login = started(screen, LoginActivity.class);
        assertEquals(email, login.getStringExtra("username"));
        assertTrue(screen.isFinishing());

        // The account is activated by the mailed link (the server hands it out for tests), then
        // logs in on the login screen with the chosen password.
        Result mailed = new Result();
        // Result.reply() blocks until the callback runs, so the debug_link is read only after the
        // reply has arrived.
        TwigmeAPI.resetPassword(context, email, mailed);
        // Opening and closing the stream is enough to issue the GET that activates the account;
        // the body is never read.
        new URL(new JSONObject(mailed.reply().getResponseText()).getString("debug_link")).openStream().close();
        LoginActivity loginScreen = open(LoginActivity.class, login);
        ((EditText) loginScreen.findViewById(R.id.eTPassword)).setText("secret1");
        loginScreen.findViewById(R.id.butlif).performClick();
        Intent main = started(loginScreen, MainActivity.class);
        // Login hands the main screen its dashboard response as an extra; the token inside it
        // shows the login succeeded.
        assertTrue(main.getStringExtra("dashboard_response_in_login").contains("\"loginToken\""));
        assertEquals(email, StoredData.get(context, StoredData.UEMAIL));
    }

    @Test
    public void newPhoneAccountIsActivatedByItsCodeAndLogsIn() throws Exception {
        // Produces a 10-digit number starting with 7. For example, nextInt returning 42 gives "7"
        // + "000000042" = "7000000042".
        String mobile = "7" + String.format("%09d", new Random().nextInt(1000000000));
        Intent signup = new Intent(context, SignupActivity.class).putExtra("type", "PHONE").putExtra("username", mobile);
        SignupActivity screen = open(SignupActivity.class, signup);
        screen.txtName.setText("Phone Person");
        screen.txtPassword.setText("secret2");
        screen.btnSignup.performClick();
        Intent otpIntent = started(screen, OTPActivity.class);
        // The code screen is told which kind of code it is checking.
        assertEquals("user_activate", otpIntent.getStringExtra("otp_type"));

        // A new code replaces the one sent at sign-up; the server returns it for tests.
        Result sent = new Result();
        TwigmeAPI.generateOTP(context, mobile, "user_activate", sent);
        String code = new JSONObject(sent.reply().getResponseText()).getString("debug_otp");

        final OTPActivity otp = open(OTPActivity.class, otpIntent);
        // Two digits are rejected locally with the otpWrongLength message for length 4, and the
        // button stays enabled.
        otp.edtOtp.setText(code.substring(0, 2));
        otp.btnVerify.performClick();
        assertEquals(context.getString(R.string.otpWrongLength, 4), otp.edtOtp.getError().toString());
        assertTrue(otp.btnVerify.isEnabled());

        // Clears the local error so that the await below only succeeds on the error set by the
        // server's reply.
        otp.edtOtp.setError(null);
        // Adds one modulo 10000 and pads to 4 digits, so the code is always wrong but well-formed:
        // "0412" becomes "0413" and "9999" becomes "0000".
        otp.edtOtp.setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        otp.btnVerify.performClick();
        await(() -> otp.edtOtp.getError() != null);
        assertEquals("Wrong code", otp.edtOtp.getError().toString());
        // A wrong code opens no screen.
        assertNull(shadowOf(otp).getNextStartedActivity());

        otp.edtOtp.setText(code);
        otp.btnVerify.performClick();
        Intent main = started(otp, MainActivity.class);
        assertTrue(main.getStringExtra("dashboard_response_in_login").contains("\"loginToken\""));
        // A phone sign-up stores the number under UPHONE.
        assertEquals(mobile, StoredData.get(context, StoredData.UPHONE));
    }

    /**
     * Callback that keeps whichever result arrives, success or failure. reply() waits for it.
     * UserSettingsActivityTest reuses it for its login call.
     */
    static class Result implements TwigmeAPI.IAPICallback {
        TwigmeAPI.CallResult result;

        @Override
        public void success(TwigmeAPI.CallResult result) {
            this.result = result;
        }

        @Override
        public void failure(TwigmeAPI.CallResult result) {
            this.result = result;
        }

        TwigmeAPI.CallResult reply() throws Exception {
            await(() -> result != null);
            return result;
        }
    }
}
