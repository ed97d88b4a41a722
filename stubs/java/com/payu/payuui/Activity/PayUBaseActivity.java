// Stand-in for PayU's payment screen (payuui, com.payu.payuui.Activity.PayUBaseActivity): it takes
// no payment and answers unpaid (RESULT_CANCELED) unless a test has set another answer.
package com.payu.payuui.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayUBaseActivity extends Activity {
    // Extras the caller sends for the round trip; they come back in the result.
    private static final String[] RETURNED_EXTRAS = {"targetActionUrl", "targetMethod", "targetJsondata"};

    private static Integer testResultCode;
    private static Intent testResultData;

    /**
     * Test hook: the next payment screen answers resultCode with data's extras added to the
     * result. The answer is used once.
     */
    public static void setTestResult(int resultCode, Intent data) {
        testResultCode = resultCode;
        testResultData = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        Intent request = getIntent();
        for (String key : RETURNED_EXTRAS) {
            if (request != null && request.hasExtra(key)) {
                result.putExtra(key, request.getStringExtra(key));
            }
        }
        int resultCode = RESULT_CANCELED;
        if (testResultCode != null) {
            resultCode = testResultCode;
            if (testResultData != null && testResultData.getExtras() != null) {
                result.putExtras(testResultData.getExtras());
            }
            testResultCode = null;
            testResultData = null;
        }
        setResult(resultCode, result);
        finish();
    }
}
