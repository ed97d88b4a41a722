/*
 * Runs a one-shot QR scan. It first asks PermissionManagerActivity for camera access, then starts
 * the ZXing-based scanner. When the code read is a TwigMe tag, it hands the tag id to
 * ShowCardsActivity along with the request URL, HTTP method and JSON body to use. The request
 * settings live in static fields, so values from one launching intent carry over to later launches
 * in the same process until they are replaced. A cancel at either step ends the activity with
 * RESULT_CANCELED.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import android.widget.Toast;

import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;

public class ScanActivity extends BaseActivity {

    ProgressBar progressBar;
    Toolbar toolbar;
    FloatingActionsMenu fam;
    private String scanTitle;

    Activity thisActivity;
    /**
     * These are the defaults when the launching intent has no url extra. Because they are static,
     * they keep whatever setCurrentUrlParameters last stored, even across activity instances.
     */
    private static String currentUrl = Constants.BASECARD_URL;
    private static String currentMethod = "POST";
    private static String currentJsonData = null;

    String currentTagId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        thisActivity = this;

        initViews();

        Intent intent = getIntent();
        // Only a non-null url extra replaces the request settings. Method and jsondata are copied
        // as given, so either may become null.
        if (intent != null && intent.getStringExtra("url") != null) {
            setCurrentUrlParameters(intent.getStringExtra("url"), intent.getStringExtra("method"), intent.getStringExtra("jsondata"));
        }
        // May be null, in which case the scanner starts without a custom prompt.
        scanTitle = getIntent().getStringExtra("SCAN_TITLE");
        scanQR();
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
    }

    /**
     * Request code 201 routes the permission answer back to onActivityResult. The scan itself
     * starts only once that answer arrives.
     */
    private void scanQR() {

        Intent intent = new Intent(thisActivity, PermissionManagerActivity.class);
        intent.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
        intent.putExtra("message", getApplicationContext().getResources().getString(R.string.cameraAccess));
        startActivityForResult(intent, 201);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel from either the permission screen or the scanner closes this activity and
        // passes the cancel on to the caller.
        if (resultCode == RESULT_CANCELED) {

            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();

        }

        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 201:
                    // The permission screen reports consent in the boolean extra result. When it
                    // is false, nothing further starts and the activity stays open.
                    if (data.getBooleanExtra("result", false) == true) {
                        IntentIntegrator integrator = new IntentIntegrator(this);
                        // 913 marks the scanner's reply so that it reaches the second case below.
                        integrator.setRequestCode(913);
                        if (scanTitle != null) {
                            integrator.initiateScanWithMessage(scanTitle);
                        } else {
                            integrator.initiateScan();
                        }
                    }
                    break;
                case 913:
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (result != null) {
                        final String scannedValue = result.getContents();

                        if (scannedValue != null) {

                            boolean twigMeValidated = TwigMeChecker.isTwigMeTag(scannedValue, true);
                            // A code that fails the TwigMe check only raises a toast. The activity
                            // is not finished, so the user stays on this screen.
                            if (twigMeValidated) {

                                currentTagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(scannedValue);
                                Intent intent = new Intent(this, ShowCardsActivity.class);
                                intent.putExtra("url", currentUrl);
                                intent.putExtra("method", currentMethod);
                                intent.putExtra("jsondata", currentJsonData);
                                intent.putExtra("tagid", currentTagId);

                                // finish removes this scanner from the task, so going back from
                                // ShowCardsActivity skips it.
                                finish();
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeTag), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getApplicationContext().getResources().getString(R.string.nothing_was_scanned), Toast.LENGTH_LONG).show();
                        }


                    } else {
                        Toast.makeText(this, getApplicationContext().getResources().getString(R.string.failed_to_get_qr_scan_result), Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Overwrites the shared static request settings that are forwarded with the next scanned tag.
     */
    public void setCurrentUrlParameters(String url, String method, String jsondata) {
        currentUrl = url;
        currentMethod = method;
        currentJsonData = jsondata;
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
