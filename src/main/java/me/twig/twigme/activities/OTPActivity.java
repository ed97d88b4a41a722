/*
 * Reads every setting from the intent in onCreate, shows the password field when needed and starts
 * the countdown. onClick either resends, once the code has expired, or checks the input and posts
 * the code; success then chains into login or the login screen. The expired flag, set by the
 * timer's onFinish and cleared by startTimer, switches the one button between verify and resend.
 * The SMS receiver lives only between onStart and onStop, and the timer is cancelled on success
 * and in onDestroy.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsMessage;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.util.Utils;

/**
 * The code sent to "mobile_number" for "otp_type" ("user_activate" or "reset_password"): it has
 * "otp_size" digits and is valid for "otp_valid_time" seconds. The server verifies it; then the
 * user is logged in with the password ("password", or the one typed here when
 * "activate_with_password" asks for it, or the new password of a reset), or sent to login when
 * there is none. An SMS from "otp_trap_number" fills the code in, through the first group of
 * "otp_trap_message_body_regex", when the app may receive SMS.
 */
public class OTPActivity extends BaseActivity implements View.OnClickListener {

    static final String VERIFY_OTP_URL = Constants.URL_HOST + "/" + Constants.API_VERSION + "/user/otp/verify";

    private static final String TYPE_RESET_PASSWORD = "reset_password";

    EditText edtOtp;
    EditText edtPassword;
    TextView txtTimer;
    Button btnVerify;
    private String mobile;
    private String otpType;
    private int otpSize;
    private int validSeconds;
    private String password;
    private String buttonText;
    private String trapNumber;
    private String trapRegex;
    /**
     * Set only by the timer's onFinish; while it is true, the button asks for a new code instead
     * of verifying.
     */
    private boolean expired;
    private CountDownTimer timer;
    /**
     * Lets onStop unregister only what onStart registered, since unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    private boolean smsReceiverRegistered;

    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One SMS broadcast can carry several message parts; each part is checked on its own,
            // so a later matching part overwrites the code from an earlier one.
            for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                String code = codeFromMessage(message.getOriginatingAddress(), message.getMessageBody());
                if (code != null) {
                    edtOtp.setText(code);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        Intent intent = getIntent();
        mobile = intent.getStringExtra("mobile_number");
        otpType = intent.getStringExtra("otp_type");
        // A missing or non-numeric size parses to 0, which turns off both the length filter and
        // the exact-length check; a valid time of 0 runs no timer.
        otpSize = parseNumber(intent.getStringExtra("otp_size"));
        validSeconds = parseNumber(intent.getStringExtra("otp_valid_time"));
        password = intent.getStringExtra("password");
        trapNumber = intent.getStringExtra("otp_trap_number");
        trapRegex = intent.getStringExtra("otp_trap_message_body_regex");
        buttonText = intent.getStringExtra("otp_button_text");

        ((TextView) findViewById(R.id.txtOtpMessage)).setText(intent.getStringExtra("otp_top_message"));
        edtOtp = (EditText) findViewById(R.id.edtOtp);
        if (otpSize > 0) {
            // LengthFilter stops typing past otpSize characters, so a 6-digit code cannot take a
            // seventh; the exact length is still checked in onClick.
            edtOtp.setFilters(new InputFilter[]{new InputFilter.LengthFilter(otpSize)});
        }
        txtTimer = (TextView) findViewById(R.id.txtOtpTimer);
        btnVerify = (Button) findViewById(R.id.btnOtpVerify);
        btnVerify.setOnClickListener(this);

        // A reset asks for the new password (the one typed on the login screen comes prefilled);
        // an activation asks for the password when it is to log in and none was given.
        edtPassword = (EditText) findViewById(R.id.edtOtpPassword);
        boolean reset = TYPE_RESET_PASSWORD.equals(otpType);
        // With activate_with_password, the field is shown only when no password was passed in; if
        // one was passed, it is used without asking.
        if (reset || (intent.getBooleanExtra("activate_with_password", false) && isEmpty(password))) {
            edtPassword.setVisibility(View.VISIBLE);
            if (reset) {
                edtPassword.setHint(R.string.otp_hint_new_password);
                edtPassword.setText(password);
            }
        }
        startTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a regex no code can be extracted, so the receiver is not registered. The
        // permission is checked again on each onStart, so a grant made while the screen was
        // stopped takes effect on return.
        if (trapRegex != null && ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
            registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
            smsReceiverRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        if (smsReceiverRegistered) {
            unregisterReceiver(smsReceiver);
            smsReceiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The code in an SMS from the trap number, or null when the SMS is from another sender or
     * does not match.
     */
    String codeFromMessage(String sender, String body) {
        // When a trap number is set, the sender must contain it, e.g. trap "12345" accepts sender
        // "+9112345". With no trap number, any sender passes.
        if (body == null || (!isEmpty(trapNumber) && (sender == null || !sender.contains(trapNumber)))) {
            return null;
        }
        try {
            // The pattern is compiled for each message, and an invalid regex yields null instead
            // of an exception. Only group 1 is returned, so a regex without a capture group never
            // fills the field.
            Matcher matcher = Pattern.compile(trapRegex).matcher(body);
            return matcher.find() && matcher.groupCount() >= 1 ? matcher.group(1) : null;
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    private void startTimer() {
        // Runs for both the first start and every resend, so it also restores the verify label
        // that onFinish replaced with resend.
        expired = false;
        btnVerify.setText(isEmpty(buttonText) ? getString(R.string.otp_button_verify) : buttonText);
        // With no valid time the code never expires on this screen, so the button stays on verify.
        if (validSeconds <= 0) {
            txtTimer.setText(null);
            return;
        }
        txtTimer.setText(getString(R.string.otpValidFor, validSeconds));
        // The seconds are multiplied as a long (1000L), so a large valid time cannot overflow int.
        timer = new CountDownTimer(validSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up: 4,200 ms left gives (4200 + 999) / 1000 = 5, so the label never shows
                // 0 while time remains.
                txtTimer.setText(getString(R.string.otpValidFor, (int) ((millisUntilFinished + 999) / 1000)));
            }

            @Override
            public void onFinish() {
                expired = true;
                txtTimer.setText(R.string.otpExpired);
                btnVerify.setText(R.string.otp_button_resend);
            }
        }.start();
    }

    @Override
    public void onClick(View view) {
        Utils.hideKeyboard(this);
        // After expiry the same button requests a new code instead of verifying.
        if (expired) {
            resendCode();
            return;
        }
        String code = edtOtp.getText().toString().trim();
        // Empty input is always refused, and the exact length is enforced only when otpSize is
        // known; with otpSize 6, "12345" is refused.
        if (code.length() == 0 || (otpSize > 0 && code.length() != otpSize)) {
            edtOtp.setError(getString(R.string.otpWrongLength, otpSize));
            return;
        }
        boolean askedForPassword = edtPassword.getVisibility() == View.VISIBLE;
        // The typed password wins whenever the field is shown; otherwise the one passed in,
        // possibly null, is kept for the login that follows.
        final String loginPassword = askedForPassword ? edtPassword.getText().toString() : password;
        if (askedForPassword && loginPassword.length() == 0) {
            edtPassword.setError(getString(R.string.passwordCanNotBeEmpty));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("mobile", mobile);
            body.put("otp", code);
            // Only a reset sends the password with the code; an activation keeps it for the later
            // login.
            if (TYPE_RESET_PASSWORD.equals(otpType)) {
                body.put("password", loginPassword);
            }
        } catch (JSONException e) {
            // JSONObject.put throws only for a null key or a non-finite number, and neither occurs
            // here.
            throw new IllegalStateException(e);
        }
        // Disabled until the reply arrives, so a second tap cannot send the code twice. Failure
        // re-enables it; success leaves it off because the screen is left.
        btnVerify.setEnabled(false);
        // Sent without the user's session and kept out of the offline copies.
        TwigmeAPI.fetch_for_dummy_user(this, VERIFY_OTP_URL, "POST", body.toString(), false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                // Stops the countdown so onFinish cannot switch the button to resend while the
                // next step runs.
                if (timer != null) {
                    timer.cancel();
                }
                // With no password known, the user has to sign in on the login screen.
                if (isEmpty(loginPassword)) {
                    openLogin();
                } else {
                    login(loginPassword);
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                btnVerify.setEnabled(true);
                edtOtp.setError(result.getFailureMessage());
                Utils.showToast(getApplicationContext(), result.getFailureMessage());
            }
        });
    }

    private void resendCode() {
        btnVerify.setEnabled(false);
        TwigmeAPI.generateOTP(this, mobile, otpType, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                btnVerify.setEnabled(true);
                try {
                    // getString throws on a missing key, so a value read before the missing one is
                    // updated and the rest keep their previous values before the timer restarts.
                    JSONObject data = new JSONObject(result.getResponseText()).getJSONObject("data");
                    otpSize = parseNumber(data.getString("otp_size"));
                    validSeconds = parseNumber(data.getString("otp_valid_time"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Clears the expired code before the new countdown starts.
                edtOtp.setText(null);
                startTimer();
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                btnVerify.setEnabled(true);
                Utils.showToast(getApplicationContext(), result.getFailureMessage());
            }
        });
    }

    /**
     * Logs in as LoginActivity does and opens the dashboard of the login reply; a refused login
     * goes to the login screen.
     */
    private void login(String loginPassword) {
        TwigmeAPI.loginTwigMe(this, mobile, loginPassword, null, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                Intent intent = new Intent(OTPActivity.this, MainActivity.class);
                intent.putExtra("dashboard_response_in_login", result.getResponseText());
                // These flags start MainActivity in a fresh task, which drops this screen and
                // every earlier one from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                Utils.showToast(getApplicationContext(), result.getFailureMessage());
                openLogin();
            }
        });
    }

    private void openLogin() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // Prefills the login screen with the mobile number as a phone username.
        intent.putExtra("username", mobile);
        intent.putExtra("type", "PHONE");
        // The login screen that led here is replaced by this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private static int parseNumber(String value) {
        try {
            // Trims before parsing, so " 6 " gives 6; null, empty or non-numeric text gives 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
