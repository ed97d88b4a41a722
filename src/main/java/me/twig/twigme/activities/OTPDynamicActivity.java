/*
 * onCreate parses the otp_verify extra into the target url, method, body and code size, and
 * cancels at once if that fails. onClick checks the code's length, writes it into the stored body
 * and sends the request. On success the raw reply is always returned, together with a nested
 * otp_verify when the reply has one, so the caller can open this screen again. A failed request
 * re-enables the button for another try.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.util.Utils;

/**
 * A code asked for by a server reply, started by MainActivity with that reply's "otp_verify"
 * object: {"message", "otp_size", "url", "method", "jsondata"}. The code is added to jsondata as
 * "otp" and sent to url; the reply goes back as MainActivity reads results 909 and 910: "result"
 * (with the request's "url", "method" and "jsondata"), or "otp_verify" again when the reply asks
 * for another code. A refused code stays on this screen.
 */
public class OTPDynamicActivity extends BaseActivity implements View.OnClickListener {

    EditText edtOtp;
    Button btnVerify;
    private String url;
    private String method;
    private JSONObject jsonData;
    private int otpSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_dynamic);
        edtOtp = (EditText) findViewById(R.id.edtOtpDynamic);
        btnVerify = (Button) findViewById(R.id.btnOtpDynamicVerify);
        try {
            String otpVerifyText = getIntent().getStringExtra("otp_verify");
            if (otpVerifyText == null) {
                // A missing extra goes through the same catch as malformed JSON, so both end in a
                // single cancel path.
                throw new JSONException("No otp_verify");
            }
            JSONObject otpVerify = new JSONObject(otpVerifyText);
            url = otpVerify.getString("url");
            // Without a method the request is sent as POST; a missing or 0 otp_size means no
            // length rule.
            method = otpVerify.optString("method", "POST");
            // jsondata may be an object or its JSON text.
            String data = otpVerify.optString("jsondata", "");
            // optString returns an object value as its JSON text, so both forms parse the same
            // way, and an empty or missing value gives an empty body.
            jsonData = data.length() == 0 ? new JSONObject() : new JSONObject(data);
            otpSize = otpVerify.optInt("otp_size", 0);
            ((TextView) findViewById(R.id.txtOtpDynamicMessage)).setText(otpVerify.optString("message"));
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showToast(getApplicationContext(), getString(R.string.invalidOTPData));
            setResult(RESULT_CANCELED);
            finish();
            // The return skips the rest of the setup, since finish only schedules the close and
            // would not stop onCreate.
            return;
        }
        if (otpSize > 0) {
            edtOtp.setFilters(new InputFilter[]{new InputFilter.LengthFilter(otpSize)});
        }
        btnVerify.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Utils.hideKeyboard(this);
        String code = edtOtp.getText().toString().trim();
        if (code.length() == 0 || (otpSize > 0 && code.length() != otpSize)) {
            edtOtp.setError(getString(R.string.otpWrongLength, otpSize));
            return;
        }
        final String body;
        try {
            // put changes jsonData in place, so a retry after a refused code overwrites the same
            // "otp" key instead of adding another.
            body = jsonData.put("otp", code).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        btnVerify.setEnabled(false);
        TwigmeAPI.fetch(this, url, method, body, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                Intent data = new Intent();
                try {
                    JSONObject reply = new JSONObject(result.getResponseText());
                    if (reply.has("otp_verify")) {
                        // getString returns a nested object as its JSON text, which is the form
                        // this screen reads from its own otp_verify extra.
                        data.putExtra("otp_verify", reply.getString("otp_verify"));
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON still goes back as result, only without otp_verify.
                    e.printStackTrace();
                }
                data.putExtra("result", result.getResponseText());
                data.putExtra("url", url);
                data.putExtra("method", method);
                // The body sent back includes the code that was just added.
                data.putExtra("jsondata", body);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                btnVerify.setEnabled(true);
                edtOtp.setError(result.getFailureMessage());
                Utils.showToast(getApplicationContext(), result.getFailureMessage());
            }
        });
    }
}
