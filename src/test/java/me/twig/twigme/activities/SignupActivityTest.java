package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.util.StoredData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Sign-up against the stub server (127.0.0.1:8585), from the sign-in screen to a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newEmailLeadsToSignupAndTheCreatedAccountLogsIn() throws Exception {
        final String email = "new" + System.nanoTime() + "@example.com";
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.email_phone)).setText(email);
        auth.findViewById(R.id.btnNext).performClick();
        Intent signup = awaitStarted(shadowOf(auth));
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        assertEquals(email, signup.getStringExtra("username"));

        // A name is needed; an existing user is refused by the server.
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class, signup).setup().get();
        screen.txtPassword.setText("secret1");
        screen.btnSignup.performClick();
        assertNotNull(screen.txtName.getError());
        screen.txtName.setText("New Person");
        screen.txtUsername.setText("alice@example.com");
        screen.btnSignup.performClick();
        await(enabled(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.txtUsername.setText(email);
        screen.btnSignup.performClick();
        Intent login = awaitStarted(shadowOf(screen));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(email, login.getStringExtra("username"));
        assertTrue(screen.isFinishing());

        // The account is activated by the mailed link (the server hands it out for tests), then
        // logs in with the chosen password.
        Result mailed = new Result();
        TwigmeAPI.resetPassword(context, email, mailed);
        HttpURLConnection link = (HttpURLConnection) new URL(new JSONObject(mailed.await().getResponseText()).getString("debug_link")).openConnection();
        InputStream in = link.getInputStream();
        in.close();
        Result loggedIn = new Result();
        TwigmeAPI.loginTwigMe(context, email, "secret1", null, loggedIn);
        assertTrue(loggedIn.await().getFailureMessage(), loggedIn.succeeded);
        assertEquals(email, StoredData.get(context, StoredData.UEMAIL));
    }

    @Test
    public void newPhoneAccountIsActivatedByItsCodeAndLogsIn() throws Exception {
        String mobile = "7" + String.format("%09d", new Random().nextInt(1000000000));
        Intent signup = new Intent(context, SignupActivity.class).putExtra("type", "PHONE").putExtra("username", mobile);
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class, signup).setup().get();
        screen.txtName.setText("Phone Person");
        screen.txtPassword.setText("secret2");
        screen.btnSignup.performClick();
        Intent otpIntent = awaitStarted(shadowOf(screen));
        assertEquals(OTPActivity.class.getName(), otpIntent.getComponent().getClassName());
        assertEquals("user_activate", otpIntent.getStringExtra("otp_type"));

        // A new code replaces the one sent at sign-up; the server returns it for tests.
        Result sent = new Result();
        TwigmeAPI.generateOTP(context, mobile, "user_activate", sent);
        String code = new JSONObject(sent.await().getResponseText()).getString("debug_otp");

        final OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, otpIntent).setup().get();
        otp.edtOtp.setText(code.substring(0, 2));
        otp.btnVerify.performClick();
        assertEquals(context.getString(R.string.otpWrongLength, 4), otp.edtOtp.getError().toString());
        assertTrue(otp.btnVerify.isEnabled());

        otp.edtOtp.setError(null);
        otp.edtOtp.setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        otp.btnVerify.performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return otp.edtOtp.getError() != null;
            }
        });
        assertEquals("Wrong code", otp.edtOtp.getError().toString());
        assertNull(shadowOf(otp).getNextStartedActivity());

        otp.edtOtp.setText(code);
        otp.btnVerify.performClick();
        Intent main = awaitStarted(shadowOf(otp));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getStringExtra("dashboard_response_in_login").contains("\"loginToken\""));
        assertEquals(mobile, StoredData.get(context, StoredData.UPHONE));
    }

    private static Callable<Boolean> enabled(final SignupActivity screen) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.btnSignup.isEnabled();
            }
        };
    }

    private static Intent awaitStarted(final ShadowActivity activity) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.peekNextStartedActivity() != null;
            }
        });
        return activity.getNextStartedActivity();
    }

    /** Runs the main looper, where the server's answers are delivered, until done. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static class Result implements TwigmeAPI.IAPICallback {
        TwigmeAPI.CallResult result;
        boolean succeeded;

        @Override
        public void success(TwigmeAPI.CallResult result) {
            succeeded = true;
            this.result = result;
        }

        @Override
        public void failure(TwigmeAPI.CallResult result) {
            this.result = result;
        }

        TwigmeAPI.CallResult await() throws Exception {
            SignupActivityTest.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result != null;
                }
            });
            return result;
        }
    }
}
