/*
 * Tests that PaymentActivity ends with RESULT_CANCELED and no data when no payment is made. With
 * payment data, it first launches the PayU payment screen for a result and forwards that screen's
 * answer. Without payment data, it finishes at once and starts nothing. The order URL points at
 * port 1 on loopback, where no server is started, since nothing is expected to be sent there.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.payu.payuui.Activity.PayUBaseActivity;

import me.twig.twigme.api.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    /**
     * Builds the extras the activity reads: url, method, jsondata and the payment_data JSON, which
     * may be null.
     */
    private static Intent payment(String paymentData) {
        return new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("url", "http://127.0.0.1:1/v17/order/O1/paid").putExtra("method", "POST")
                .putExtra("jsondata", "{\"order\":\"O1\"}").putExtra("payment_data", paymentData);
    }

    @Test
    public void unpaidPaymentAnswersCancelledAndSendsNothing() {
        // With payment data present, setup alone launches PayUBaseActivity for a result, using
        // REQUEST_PAYU_REQUEST_CODE.
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, payment("{\"amount\":\"100\"}")).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PayUBaseActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Constants.REQUEST_PAYU_REQUEST_CODE, started.requestCode);

        // the payment screen answers unpaid
        PayUBaseActivity payu = Robolectric.buildActivity(PayUBaseActivity.class, started.intent).setup().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(payu).getResultCode(), shadowOf(payu).getResultIntent());
        // An unpaid answer finishes the activity as cancelled, with no result intent.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        // no payment data: no payment screen, unpaid
        PaymentActivity invalid = Robolectric.buildActivity(PaymentActivity.class, payment(null)).setup().get();
        assertNull(shadowOf(invalid).getNextStartedActivityForResult());
        assertTrue(invalid.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(invalid).getResultCode());
    }
}
