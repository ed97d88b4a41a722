package me.twig.zxing.client.android;

/**
 * The camera scanning screen of zxing-android-embedded (com.journeyapps.barcodescanner), started by
 * IntentIntegrator. It shows the prompt the integrator passes and returns the scanned code as the
 * activity result.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {

    /**
     * A screen that takes a tag read by NFC while it scans; returns true when the tag was
     * accepted.
     */
    public interface InterfaceNFCScanPerformed {
        boolean afterNFCScanDataReceived(String qrCodeContent);
    }
}
