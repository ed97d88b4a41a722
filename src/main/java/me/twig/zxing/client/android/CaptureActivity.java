package me.twig.zxing.client.android;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import java.nio.charset.Charset;

import me.twig.twigme.helpers.NFCInterfaceSingleton;
import me.twig.twigme.interfaces.InterfaceNFCScanDataSendToServer;

/**
 * The camera scanning screen of zxing-android-embedded (com.journeyapps.barcodescanner), started by
 * IntentIntegrator. It shows the prompt the integrator passes and returns the scanned code as the
 * activity result. While it is in front, an NFC tag read is handed to the registered
 * InterfaceNFCScanPerformed, and how its send ended is shown here.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity implements InterfaceNFCScanDataSendToServer {

    /**
     * A screen that takes a tag read by NFC while it scans; returns true when the tag was
     * accepted.
     */
    public interface InterfaceNFCScanPerformed {
        boolean afterNFCScanDataReceived(String qrCodeContent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NFCInterfaceSingleton.getInstance().setInterfaceNFCScanDataSendToServer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // NFC reads come to onNewIntent while this screen is in front.
            nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0), null, null);
        }
    }

    @Override
    protected void onPause() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        InterfaceNFCScanPerformed nfcScanPerformed = NFCInterfaceSingleton.getInstance().getInterfaceNFCScanPerformed();
        if (messages != null && messages.length > 0 && nfcScanPerformed != null) {
            NdefRecord record = ((NdefMessage) messages[0]).getRecords()[0];
            if (record.toUri() != null) {
                nfcScanPerformed.afterNFCScanDataReceived(record.toUri().toString());
            } else if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && record.getPayload().length > 0) {
                // Text record: status byte (bit 7 UTF-16, bits 5..0 language code length), code, text
                byte[] payload = record.getPayload();
                int start = 1 + (payload[0] & 0x3F);
                nfcScanPerformed.afterNFCScanDataReceived(start > payload.length ? null : new String(payload, start,
                        payload.length - start, Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16")));
            }
        }
    }

    @Override
    public void dataSentToServer(boolean success, String message) {
        if (message != null) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        if (NFCInterfaceSingleton.getInstance().getInterfaceNFCScanDataSendToServer() == this) {
            NFCInterfaceSingleton.getInstance().setInterfaceNFCScanDataSendToServer(null);
        }
        super.onDestroy();
    }
}
