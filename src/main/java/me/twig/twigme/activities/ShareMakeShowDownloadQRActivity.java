/*
 * Encodes the given text as a QR bitmap once in onCreate, then offers two uses of that same
 * bitmap: sharing it through a chooser and writing it to a PNG file. Both buttons are wired only
 * after encoding succeeds, so share and save always find qrBitmap set; a missing text or an
 * encoding failure closes the screen first. fileName serves as the screen title, the share
 * subject, the media store title and the base of the file name.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.Utils;

/**
 * Makes the QR code of url (a tag's share text), shows it with file_name as title, shares it
 * through intentName (ACTION_SEND) with the text, and saves it as file_name.png in the app's
 * pictures folder.
 */
public class ShareMakeShowDownloadQRActivity extends BaseActivity {

    private static final String TAG = "TwigMe";

    /**
     * Set once in onCreate and read by share and save.
     */
    String text;
    String fileName;
    Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_qr);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_share_qr);
        setSupportActionBar(toolbar);

        text = getIntent().getStringExtra("url");
        fileName = getIntent().getStringExtra("file_name");
        // The fallback keeps the title and the file name non-empty.
        if (fileName == null || fileName.trim().length() == 0) {
            fileName = Constants.APP_NAME;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(fileName);
        }
        // With nothing to encode, the screen closes before any bitmap or button is set up.
        if (text == null || text.length() == 0) {
            Utils.showToast(this, getString(R.string.invalid_data));
            finish();
            return;
        }
        // 240 density-independent pixels converted to screen pixels, e.g. 480 px at density 2.0;
        // the code is drawn square.
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        try {
            // Encoding errors and rejected arguments are handled alike: logged, toasted, and the
            // screen closes.
            qrBitmap = new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, size, size);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(TAG, "QR code not made", e);
            Utils.showToast(this, getString(R.string.invalid_data));
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.img_share_qr)).setImageBitmap(qrBitmap);
        ((TextView) findViewById(R.id.txt_share_qr_text)).setText(text);

        ((Button) findViewById(R.id.btn_share_qr_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        ((Button) findViewById(R.id.btn_share_qr_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = save();
                Utils.showToast(ShareMakeShowDownloadQRActivity.this, file != null
                        ? getString(R.string.qr_saved, file.getAbsolutePath()) : getString(R.string.errorInDownloadingFile));
            }
        });
    }

    /**
     * The text, with the QR image when the media store takes it.
     */
    void share() {
        String action = getIntent().getStringExtra("intentName");
        // The intentName extra can replace the send action; without it ACTION_SEND is used.
        Intent share = new Intent(action != null ? action : Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, fileName);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.setType("text/plain");
        try {
            // When the media store returns no URI, or the insert throws, the share keeps its
            // text/plain type and carries only the text.
            String image = MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, fileName, text);
            if (image != null) {
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
                share.setType("image/png");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "QR image not shared", e);
        }
        startActivity(Intent.createChooser(share, fileName));
    }

    /**
     * The PNG file written, or null when it could not be.
     */
    File save() {
        // The app-specific pictures folder can be unavailable, in which case the file goes to
        // internal storage instead.
        File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            folder = getFilesDir();
        }
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // e.g. "My Tag/1" becomes My_Tag_1.png; an existing file of that name is overwritten.
        File file = new File(folder, fileName.replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
        FileOutputStream out = null;
        try {
            // If the folder still cannot be made, opening the stream throws and the method returns
            // null.
            folder.mkdirs();
            out = new FileOutputStream(file);
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "QR image not saved", e);
            return null;
        } finally {
            // The stream is closed on every path; a failed close is only logged, so a file already
            // returned stays the result.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "QR image file not closed", e);
                }
            }
        }
    }
}
