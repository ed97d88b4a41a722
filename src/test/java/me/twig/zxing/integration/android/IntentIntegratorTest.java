/*
 * Checks that IntentIntegrator starts CaptureActivity for a result with the chosen request code
 * and prompt, and how parseActivityResult reads what comes back.
 */
package me.twig.zxing.integration.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import me.twig.zxing.client.android.CaptureActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IntentIntegratorTest {

    @Test
    public void scanStartsTheCaptureScreenAndItsResultIsParsed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IntentIntegrator integrator = new IntentIntegrator(activity);
        // The same code must be passed to parseActivityResult later, or the result is not taken as
        // a scan.
        integrator.setRequestCode(913);
        integrator.initiateScanWithMessage("Scan a tag");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(913, started.requestCode);
        // The prompt travels as the PROMPT_MESSAGE extra of the started intent.
        assertEquals("Scan a tag", started.intent.getStringExtra("PROMPT_MESSAGE"));

        Intent data = new Intent();
        data.putExtra("SCAN_RESULT", "http://127.0.0.1:8585/t/abc123");
        data.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // SCAN_RESULT becomes the contents of the parsed result, and SCAN_RESULT_FORMAT goes along
        // with it.
        assertEquals("http://127.0.0.1:8585/t/abc123", IntentIntegrator.parseActivityResult(913, Activity.RESULT_OK, data).getContents());
        // a cancelled scan has no contents; another request's result is no scan at all
        assertNull(IntentIntegrator.parseActivityResult(913, Activity.RESULT_CANCELED, null).getContents());
        // Request code 201 differs from the 913 set above, so null comes back rather than a result
        // object.
        assertNull(IntentIntegrator.parseActivityResult(201, Activity.RESULT_OK, data));
    }
}
