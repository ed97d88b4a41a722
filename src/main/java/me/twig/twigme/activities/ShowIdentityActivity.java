/*
 * Encodes the user id as a QR code sized for the screen and shows it together with the stored
 * display name and the id itself. Without an id, the screen only sets the not-signed-in text and
 * hides the hint, leaving the QR image and the id empty.
 */
package me.twig.twigme.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import me.twig.twigme.R;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

/**
 * The signed-in user's identity, the user's tag id (StoredData "uid"), as a QR code that others
 * scan, with the user's name and the id below it.
 */
public class ShowIdentityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_identity);
        String identity = Utils.getUserID(this);
        TextView txtName = (TextView) findViewById(R.id.txtIdentityName);
        if (identity == null || identity.length() == 0) {
            txtName.setText(R.string.identity_not_signed_in);
            findViewById(R.id.txtIdentityHint).setVisibility(View.GONE);
            return;
        }
        txtName.setText(StoredData.get(this, StoredData.UDISPLAYNAME));
        ((TextView) findViewById(R.id.txtIdentityId)).setText(identity);
        // 240 density-independent pixels in screen pixels, e.g. 720 px at density 3.0.
        int size = Math.round(240 * getResources().getDisplayMetrics().density);
        try {
            // If encoding fails, the image stays empty while the name and the id are still shown.
            Bitmap qr = new BarcodeEncoder().encodeBitmap(identity, BarcodeFormat.QR_CODE, size, size);
            ((ImageView) findViewById(R.id.imgIdentityQr)).setImageBitmap(qr);
        } catch (WriterException e) {
            e.printStackTrace();
            Utils.showToast(getApplicationContext(), null);
        }
    }
}
