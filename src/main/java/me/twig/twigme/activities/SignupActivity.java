package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.util.Utils;

/**
 * Creates an account for the e-mail or phone number typed on the sign-in screen (extras
 * "username" and "type", "EMAIL" or "PHONE"). An e-mail account is activated by the link the
 * server mails, so the screen goes on to login; a phone account is activated with a code, so the
 * code is requested and the OTP screen follows.
 */
public class SignupActivity extends BaseActivity implements View.OnClickListener {

    static final String SIGNUP_URL = Constants.URL_HOST + "/" + Constants.API_VERSION + "/user/signup";

    EditText txtName;
    EditText txtUsername;
    EditText txtPassword;
    Button btnSignup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        txtName = (EditText) findViewById(R.id.txtSignupName);
        txtUsername = (EditText) findViewById(R.id.txtSignupUsername);
        txtPassword = (EditText) findViewById(R.id.txtSignupPassword);
        btnSignup = (Button) findViewById(R.id.btnSignup);
        btnSignup.setOnClickListener(this);

        if ("PHONE".equals(getIntent().getStringExtra("type"))) {
            txtUsername.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        String username = getIntent().getStringExtra("username");
        if (username != null) {
            txtUsername.setText(username);
            txtName.requestFocus();
        }
    }

    @Override
    public void onClick(View view) {
        String name = txtName.getText().toString().trim();
        final String username = txtUsername.getText().toString().trim();
        final String password = txtPassword.getText().toString();
        // As on the sign-in screen, only an all-digit entry is a phone number.
        final boolean phone = username.matches("[0-9]+");
        if (name.length() == 0) {
            txtName.setError(getString(R.string.signupNameRequired));
            return;
        }
        if (phone ? !Utils.isValidMobile(username) : !Utils.isValidEmail(username)) {
            txtUsername.setError(getString(R.string.pleaseEnterValidEmailPhone));
            return;
        }
        if (password.length() == 0) {
            txtPassword.setError(getString(R.string.passwordCanNotBeEmpty));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("password", password);
            body.put("name", name);
            body.put("type", phone ? "mobile" : "email");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        btnSignup.setEnabled(false);
        // Sent without the user's session and kept out of the offline copies, since the body
        // holds the password.
        TwigmeAPI.fetch_for_dummy_user(this, SIGNUP_URL, "POST", body.toString(), false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                String message = null;
                try {
                    message = new JSONObject(result.getResponseText()).optString("message", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (message != null && message.length() > 0) {
                    Utils.showToast(getApplicationContext(), message);
                }
                if (phone) {
                    sendActivationCode(username, password);
                } else {
                    openLogin(username, "EMAIL");
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                btnSignup.setEnabled(true);
                Utils.showToast(getApplicationContext(), result.getFailureMessage());
            }
        });
    }

    /**
     * Asks the server for the activation code of the new phone account and opens the OTP screen,
     * with the chosen password so that it logs in once the code is verified.
     */
    private void sendActivationCode(final String mobile, final String password) {
        TwigmeAPI.generateOTP(this, mobile, "user_activate", new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                try {
                    JSONObject data = new JSONObject(result.getResponseText()).getJSONObject("data");
                    Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                    intent.putExtra("mobile_number", mobile);
                    intent.putExtra("password", password);
                    intent.putExtra("otp_size", data.getString("otp_size"));
                    intent.putExtra("otp_valid_time", data.getString("otp_valid_time"));
                    intent.putExtra("otp_trap_number", data.getString("otp_trap_number"));
                    intent.putExtra("otp_trap_message_body_regex", data.getString("otp_trap_message_body_regex"));
                    intent.putExtra("otp_type", "user_activate");
                    intent.putExtra("otp_top_message", getString(R.string.otp_verify_reactivate));
                    intent.putExtra("otp_button_text", getString(R.string.otp_button_activate));
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(getApplicationContext(), getString(R.string.invalidOTPData));
                    openLogin(mobile, "PHONE");
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // The account exists now; login offers the code again (error 4).
                Utils.showToast(getApplicationContext(), result.getFailureMessage());
                openLogin(mobile, "PHONE");
            }
        });
    }

    private void openLogin(String username, String type) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("type", type);
        // A login screen that led here is replaced by this one, which has the new user name.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
