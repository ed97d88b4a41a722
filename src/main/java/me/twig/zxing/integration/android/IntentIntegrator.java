package me.twig.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

import me.twig.zxing.client.android.CaptureActivity;

/**
 * Starts the app's CaptureActivity for a result and reads the result back. Scanning is done by
 * zxing-android-embedded, whose integrator this wraps.
 */
public class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;
    /**
     * Extra of the scan intent that carries the caller's extra data (a JSON string).
     */
    public static final String EXTRA_DATA = "EXTRA_DATA";

    /**
     * The request code of the last scan started, which parseActivityResult accepts besides
     * REQUEST_CODE.
     */
    private static int sRequestCode = REQUEST_CODE;

    private final com.google.zxing.integration.android.IntentIntegrator mIntegrator;
    private int mRequestCode = REQUEST_CODE;

    public IntentIntegrator(Activity activity) {
        mIntegrator = new com.google.zxing.integration.android.IntentIntegrator(activity);
        mIntegrator.setCaptureActivity(CaptureActivity.class);
        mIntegrator.setOrientationLocked(false);
        mIntegrator.setBeepEnabled(true);
    }

    /**
     * The request code the scan result comes back under (1 to 0xffff).
     */
    public IntentIntegrator setRequestCode(int requestCode) {
        mIntegrator.setRequestCode(requestCode);
        mRequestCode = requestCode;
        return this;
    }

    public IntentIntegrator setExtraData(String extraData) {
        mIntegrator.addExtra(EXTRA_DATA, extraData);
        return this;
    }

    public void initiateScan() {
        sRequestCode = mRequestCode;
        mIntegrator.initiateScan();
    }

    /**
     * Starts the scan with the message shown on the camera screen.
     */
    public void initiateScanWithMessage(String message) {
        mIntegrator.setPrompt(message);
        initiateScan();
    }

    /**
     * The scan result, or null when the request code is not that of a scan. A cancelled scan gives
     * a result whose contents are null.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE && requestCode != sRequestCode) {
            return null;
        }
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return new IntentResult(null, null);
        }
        com.google.zxing.integration.android.IntentResult result =
                com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(resultCode, intent);
        return new IntentResult(result.getContents(), result.getFormatName());
    }
}
