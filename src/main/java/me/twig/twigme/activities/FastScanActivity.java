/*
 * Runs a repeating camera scan loop for tags. It first asks a permission screen for camera access,
 * then opens the barcode scanner, and on a recognised tag passes the tag id with the current
 * request settings to the card screen, scanning again when that screen returns. When launched with
 * extra scanner data, it also registers itself in a shared singleton so the scanner can pass NFC
 * reads to afterNFCScanDataReceived, which posts the tag straight to the server. Server replies
 * are walked card by card, and the outcome is reported to a listener taken from the same
 * singleton.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;

import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.NFCInterfaceSingleton;
import me.twig.twigme.interfaces.InterfaceNFCScanDataSendToServer;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import me.twig.zxing.client.android.CaptureActivity;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public class FastScanActivity extends BaseActivity implements CaptureActivity.InterfaceNFCScanPerformed {

    /**
     * Armed by the first back press and cleared 2000 ms later by a posted task.
     */
    boolean doubleBackToExitPressedOnce = false;
    Activity thisActivity;
    Toolbar toolbar;
    FloatingActionsMenu fam;
    ProgressBar progressBar;
    private String extraData;
    private String scanTitle;
    /**
     * These are static, so a value set by one launch stays for later instances that start without
     * a "url" extra; the defaults are the base card URL with POST and no body.
     */
    private static String currentUrl = Constants.BASECARD_URL;
    private static String currentMethod = "POST";
    private static String currentJsonData = null;
    String currentTagId;
    private InterfaceNFCScanDataSendToServer interfaceNFCScanDataSendToServer;
    /**
     * Passed to the scanner inside its extra data as isInLockMode, next to isOnlineMode set to
     * true.
     */
    private boolean isInLockMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        thisActivity = this;
        initViews();

        Intent launchingIntent = getIntent();
        if (launchingIntent != null) {
            // Only a non-null url extra replaces the shared settings; method and jsondata are
            // copied as given, so either may become null.
            if (launchingIntent.getStringExtra("url") != null) {
                this.setCurrentUrlParameters(launchingIntent.getStringExtra("url"), launchingIntent.getStringExtra("method"), launchingIntent.getStringExtra("jsondata"));
            }
        }

        scanTitle = getIntent().getStringExtra("SCAN_TITLE");

        // NFC reads reach afterNFCScanDataReceived only when EXTRA_DATA is present, because only
        // then does this instance register as the listener; onDestroy undoes this.
        if (getIntent().hasExtra("EXTRA_DATA")) {
            extraData = getIntent().getStringExtra("EXTRA_DATA");
            NFCInterfaceSingleton.getInstance().setInterfaceNFCScanPerformed(this);
        }


        // The scan starts at once, and each later step is driven by onActivityResult.
        scanQR();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
    }

    private void scanQR() {
        // Request code 201 marks the permission screen, whose reply carries a boolean "result"
        // that decides whether the scanner opens.
        Intent permission = new Intent(thisActivity, PermissionManagerActivity.class);
        String[] permissionNames = {Manifest.permission.CAMERA};
        permission.putExtra("permissionNames", permissionNames);
        permission.putExtra("message", thisActivity.getResources().getString(R.string.cameraAccess));
        startActivityForResult(permission, 201);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancel from any screen other than the scanner (913) or the permission screen (201)
        // restarts the permission and scan cycle. Cancelling either of those closes this activity.
        if (resultCode == RESULT_CANCELED && requestCode != 913 && requestCode != 201) {
            this.scanQR();
        } else if (resultCode == RESULT_CANCELED) {
            finish();
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == 201) {
                boolean res = intent.getBooleanExtra("result", false);
                if (res) {
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setRequestCode(913);
                    // The literal string "null" counts as no data; if the JSON is invalid, the
                    // error is printed and the scanner opens without extra data.
                    if (extraData != null && !"null".equals(extraData)) {
                        try {
                            JSONObject jsonObject = new JSONObject(extraData);
                            jsonObject.put("isInLockMode", isInLockMode);
                            jsonObject.put("isOnlineMode", true);
                            integrator.setExtraData(jsonObject.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (scanTitle != null) {
                        integrator.initiateScanWithMessage(scanTitle);
                    } else {

                        integrator.initiateScan();
                    }
                }
            } else if (requestCode == 913) {

                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {

                    String qrCodeContent = result.getContents();
                    if (qrCodeContent == null) {
                        Toast.makeText(this, getApplicationContext().getResources().getString(R.string.nothing_was_scanned), Toast.LENGTH_LONG).show();
                        this.scanQR();
                    } else {

                        // A tag id is taken from the scanned URL and sent to ShowCardsActivity
                        // under request code 49374, together with the shared URL, method and body.
                        if (TwigMeChecker.isTwigMeTag(qrCodeContent, true)) {
                            currentTagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(qrCodeContent);
                            Intent i = new Intent(this, ShowCardsActivity.class);
                            i.putExtra("url", currentUrl);
                            i.putExtra("method", currentMethod);
                            i.putExtra("jsondata", currentJsonData);
                            i.putExtra("tagid", currentTagId);
                            i.putExtra("hideToolbar", true);
                            startActivityForResult(i, 49374);

                        } else {
                            Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeTag), Toast.LENGTH_LONG).show();
                            this.scanQR();
                        }
                    }
                } else {
                    Toast.makeText(this, getApplicationContext().getResources().getString(R.string.failed_to_get_qr_scan_result), Toast.LENGTH_LONG).show();
                    this.scanQR();
                }
            } else if (requestCode == 49374) {
                // A normal return from the card screen starts the next scan, which keeps the loop
                // running.
                this.scanQR();
            }
        }


    }

    @Override
    protected void onDestroy() {
        // The singleton is cleared only if it still points here, so a newer instance that has
        // already registered itself is left in place.
        if (NFCInterfaceSingleton.getInstance().getInterfaceNFCScanPerformed() == this) {
            NFCInterfaceSingleton.getInstance().setInterfaceNFCScanPerformed(null);
        }
        super.onDestroy();
    }

    public void setCurrentUrlParameters(String url, String method, String jsonData) {
        currentUrl = url;
        currentMethod = method;
        currentJsonData = jsonData;
    }

    @Override
    public void onBackPressed() {
        // Back never calls the superclass, so one press only arms the window: presses at 0 s and
        // 1.5 s finish the activity, while presses at 0 s and 2.5 s only arm it again.
        if (doubleBackToExitPressedOnce) {
            finish();
        }
        this.doubleBackToExitPressedOnce = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public boolean afterNFCScanDataReceived(String qrCodeContent) {
        boolean toContinue = false;
        try {
            if (qrCodeContent == null) {
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.nothing_was_scanned), Toast.LENGTH_LONG).show();
            } else {

                if (TwigMeChecker.isTwigMeTag(qrCodeContent, true)) {
                    currentTagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(qrCodeContent);
                    JSONObject jsonData;
                    // The shared body is parsed into a new object, so adding tagIds leaves
                    // currentJsonData unchanged; for example, body {"a":1} with tag T is sent as
                    // {"a":1,"tagIds":"T"}.
                    if (currentJsonData != null) {
                        jsonData = new JSONObject(currentJsonData);
                    } else {
                        jsonData = new JSONObject();
                    }

                    jsonData.put("tagIds", currentTagId);
                    // The listener is read here, before fetch, so the callbacks of this request
                    // and of any nested ones report to it.
                    interfaceNFCScanDataSendToServer = NFCInterfaceSingleton.getInstance().getInterfaceNFCScanDataSendToServer();
                    //Send the request to server
                    this.fetch(currentUrl, currentMethod, jsonData.toString(), false);
                    toContinue = true;

                } else {

                    Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeTag), Toast.LENGTH_LONG).show();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return toContinue;
    }

    /**
     * allowHandover is false for the first request and true for the nested FETCH requests it
     * starts. It decides whether an autorun BACK action ends processing and whether a final
     * success is reported.
     */
    private void fetch(String url, String method, String jsonData, final boolean allowHandover) {

        TwigmeAPI.fetch(thisActivity, url, method, jsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult data) {
                Gson gson = new Gson();
                final ApiResponseSource res = gson.fromJson(data.getResponseText(), ApiResponseSource.class);
                // An error flag, missing data or an empty element list falls to the else branch,
                // which reports success with no message.
                if (!res.error && res.data != null && res.data.elements != null && res.data.elements.size() > 0) {

                    for (CardModel cardModel : res.data.elements) {
                        if (cardModel.getValidity() != 0) {

                            for (InputWidgetDataSource inputWidgetDataSource : cardModel.getInputWidgetDataSources()) {

                                // Autorun FETCH sources start nested requests without waiting, and
                                // the loop goes on, so one reply can start several requests that
                                // each report on their own.
                                if (inputWidgetDataSource.getActionType().equals("FETCH") && inputWidgetDataSource.autorun) {
                                    fetch(inputWidgetDataSource.getActionUrl(), inputWidgetDataSource.getMethod(), inputWidgetDataSource.data, true);
                                } else if (inputWidgetDataSource.getActionType().equals("INPUT_FETCH") && inputWidgetDataSource.autorun) {
                                    if (interfaceNFCScanDataSendToServer != null) {
                                        interfaceNFCScanDataSendToServer.dataSentToServer(true, getResources().getString(R.string.handoverPendingRequests));
                                    }
                                    // This return leaves the whole callback and skips the
                                    // remaining sources and cards and the final report. For
                                    // example, sources [autorun FETCH, autorun INPUT_FETCH] start
                                    // one nested fetch, then report handover pending and stop.
                                    return;
                                } else if (!allowHandover && inputWidgetDataSource.getActionType().equals("NATIVE") && inputWidgetDataSource.getActionNative().equalsIgnoreCase("android.intent.action.BACK") && inputWidgetDataSource.autorun) {
                                    if (interfaceNFCScanDataSendToServer != null) {
                                        interfaceNFCScanDataSendToServer.dataSentToServer(false, getResources().getString(R.string.noHandoverPendingRequests));
                                    }
                                    return;
                                }
                            }
                        } else {
                            // For a card with zero validity, its content is reported as a failure
                            // message only when it is the sole element and has exactly one source,
                            // a NATIVE BACK action; there is no return here, so the loop goes on.
                            if (res.data.elements.size() == 1 && cardModel.getInputWidgetDataSources().length == 1 && cardModel.getInputWidgetDataSources()[0].getActionType().equals("NATIVE") &&
                                    cardModel.getInputWidgetDataSources()[0].getActionNative().equalsIgnoreCase("android.intent.action.BACK")) {
                                if (interfaceNFCScanDataSendToServer != null) {
                                    interfaceNFCScanDataSendToServer.dataSentToServer(false, cardModel.getContent());
                                }
                            }

                        }
                    }

                    // Only nested requests report a final success here; the first request reports
                    // only through the branches above.
                    if (allowHandover && interfaceNFCScanDataSendToServer != null) {
                        interfaceNFCScanDataSendToServer.dataSentToServer(true, getResources().getString(R.string.successful));
                    }

                } else {
                    if (interfaceNFCScanDataSendToServer != null) {
                        interfaceNFCScanDataSendToServer.dataSentToServer(true, null);
                    }
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult data) {
                // The failure message is shown to the user and logged; the listener then gets
                // false with no message.
                Utils.showToast(thisActivity, "" + data.getFailureMessage());
                Log.e("TwigMe", "" + data.getFailureMessage());

                if (interfaceNFCScanDataSendToServer != null) {
                    interfaceNFCScanDataSendToServer.dataSentToServer(false, null);
                }

            }

        });

    }
}
