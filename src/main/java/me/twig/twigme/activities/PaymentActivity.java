/*
 * onCreate stores the target request and hands payment_data to PayUBaseActivity, but only when the
 * activity is first created. onActivityResult checks that screen's answer, merges the payment
 * response into jsondata and posts the merged body. Every failure ends in unpaid, which shows a
 * message, answers RESULT_CANCELED and finishes.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;

import com.payu.payuui.Activity.PayUBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.util.Utils;

/**
 * Takes a payment for a RAZORPAY action ("payment_data") through the payment screen
 * PayUBaseActivity, then sends the action's "jsondata" merged with the payment response
 * (payment keys win) to its "url" with "method". The reply goes back to MainActivity (request 929)
 * as "result". A payment that is not made answers RESULT_CANCELED with nothing sent.
 */
public class PaymentActivity extends BaseActivity {

    private String url;
    private String method;
    private String jsonData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // These are read before the saved-state check, so a recreated instance still has the
        // target when onActivityResult runs.
        url = getIntent().getStringExtra("url");
        method = getIntent().getStringExtra("method");
        jsonData = getIntent().getStringExtra("jsondata");
        if (savedInstanceState != null) {
            // The payment screen already started answers this instance.
            return;
        }
        String paymentData = getIntent().getStringExtra("payment_data");
        // Unusable payment data ends the flow here without opening the payment screen.
        if (paymentData == null || !Utils.isJSONValid(paymentData)) {
            unpaid(getString(R.string.invalid_data));
            return;
        }
        Intent payment = new Intent(this, PayUBaseActivity.class);
        payment.putExtra("targetActionUrl", url);
        payment.putExtra("targetMethod", method);
        payment.putExtra("targetJsondata", jsonData);
        payment.putExtra("payment_data", paymentData);
        startActivityForResult(payment, Constants.REQUEST_PAYU_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != Constants.REQUEST_PAYU_REQUEST_CODE) {
            return;
        }
        String paymentResponse = data == null ? null : data.getStringExtra(getString(R.string.cb_payu_response));
        // A cancelled return, or one without a response, counts as unpaid.
        if (resultCode != RESULT_OK || paymentResponse == null) {
            unpaid(getString(R.string.payment_not_made));
            return;
        }
        String merged;
        try {
            // A missing or invalid jsondata starts from an empty object, so the payment fields are
            // still sent.
            JSONObject body = jsonData != null && Utils.isJSONValid(jsonData) ? new JSONObject(jsonData) : new JSONObject();
            JSONObject response = new JSONObject(paymentResponse);
            Iterator<String> keys = response.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key present in both is overwritten by the payment response, e.g. jsondata
                // {"amount":1,"id":7} merged with response {"id":9} gives {"amount":1,"id":9}.
                body.put(key, response.get(key));
            }
            merged = body.toString();
        } catch (JSONException e) {
            unpaid(getString(R.string.invalid_data));
            return;
        }
        TwigmeAPI.fetch(this, url, method, merged, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                Intent reply = new Intent();
                reply.putExtra("result", result.getResponseText());
                setResult(RESULT_OK, reply);
                finish();
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // A refused request after a completed payment also answers RESULT_CANCELED,
                // showing the server's message.
                unpaid(result.getFailureMessage());
            }
        });
    }

    private void unpaid(String message) {
        Utils.showToast(this, message);
        setResult(RESULT_CANCELED);
        finish();
    }
}
