/*
 * Scans QR codes with the ZXing-based scanner once PermissionManagerActivity confirms camera
 * access. It then works in one of two modes, chosen by the scanAllTypesOfCodes extra. In raw mode,
 * any decoded text is returned to the caller as the scannedValue extra. Otherwise only TwigMe tags
 * are accepted: their ids are collected and posted to the base card URL, and the reply is shown as
 * a CardsListFragment or a NoResultsFoundFragment. Request code 201 marks the permission answer
 * and 913 the scanner reply, and both arrive through onActivityResult.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;

import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanQRIdentityActivity extends BaseActivity {
    private static final String TAG = "ScanQRActivity";
    Toolbar toolbar;
    ProgressBar progressBar;
    FloatingActionsMenu fam;
    Activity thisActivity;
    /**
     * Replaced by each parsed reply in updateCards.
     */
    ApiResponseSource apiResponseSource = new ApiResponseSource();
    /**
     * These are the tags sent as tagIds when fetchCards gets no prebuilt body. This activity only
     * ever adds to the list.
     */
    final ArrayList<String> scannedTagIDs = new ArrayList<>();
    /**
     * Every tag seen by this instance, with duplicates skipped by addTag.
     */
    final ArrayList<String> allScannedTagIDs = new ArrayList<>();

    /**
     * When true, any decoded text is returned to the caller instead of being checked as a TwigMe
     * tag.
     */
    private boolean scanAllTypesOfCodes = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        thisActivity = this;
        // The spinner counter is static and shared between instances, so it starts from zero for
        // each new screen.
        progressBarCount = 0;

        initVariables();
        initToolbar();
        initViews();
        scanQR();
    }

    private void initVariables() {
        // Read before scanQR so the mode is known by the time results arrive.
        scanAllTypesOfCodes = getIntent().getBooleanExtra("scanAllTypesOfCodes", false);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Setting toolbar as the ActionBar with setSupportActionBar() call
        setSupportActionBar(toolbar);
        String toolbarTitle = getIntent().getStringExtra("title");
        if (toolbarTitle == null) {
            toolbarTitle = Constants.APP_NAME;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(toolbarTitle);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
    }

    private void scanQR() {

        Intent intent = new Intent(thisActivity, PermissionManagerActivity.class);
        intent.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
        intent.putExtra("message", getApplicationContext().getResources().getString(R.string.cameraAccess));
        startActivityForResult(intent, 201);
    }

    /**
     * Returns the given id to the caller as the zviceid extra with RESULT_OK, then closes.
     */
    public void finishActivity(String zviceid) {
        Intent intent = new Intent();
        intent.putExtra("zviceid", zviceid);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel from the permission screen or the scanner closes this activity and reports
        // RESULT_CANCELED to its caller.
        if (resultCode == RESULT_CANCELED) {

            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();

        }

        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 201:
                    if (data.getBooleanExtra("result", false) == true) {
                        IntentIntegrator integrator = new IntentIntegrator(this);
                        // Tags the scanner reply with 913 so it is handled by the next case.
                        integrator.setRequestCode(913);
                        integrator.initiateScan();
                    } else {
                        // A refused permission closes the activity only in raw mode. In tag mode,
                        // the activity stays on screen with no scan running.
                        if (scanAllTypesOfCodes) {
                            Intent returnIntent = new Intent();
                            setResult(RESULT_CANCELED, returnIntent);
                            finish();
                        }
                    }
                    break;
                case 913:
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (result != null) {
                        final String scannedValue = result.getContents();

                        if (scannedValue != null) {
                            // Raw mode returns the text exactly as decoded, with no TwigMe check;
                            // a plain web URL, for example, comes back unchanged.
                            if (scanAllTypesOfCodes) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("scannedValue", scannedValue);
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            } else {
                                boolean twigMeValidated = TwigMeChecker.isTwigMeTag(scannedValue, true);
                                if (twigMeValidated) {
                                    // The id taken from the tag is stored, then a new card page is
                                    // requested from the base card URL by POST, using every
                                    // collected id.
                                    addTag(TwigMeChecker.getTwigMeTagFromTwigMeUrl(scannedValue));
                                    refresh(Constants.BASECARD_URL, "POST");
                                } else {
                                    // An unrecognised code only shows a toast. The activity stays
                                    // open without restarting the scanner.
                                    Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeTag), Toast.LENGTH_LONG).show();
                                }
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
     * Null ids are ignored, and neither list takes a second copy of an id. For example, adding X,
     * Y, X gives [X, Y].
     */
    public void addTag(String tagid) {
        if (tagid != null) {
            if (!scannedTagIDs.contains(tagid)) {
                scannedTagIDs.add(tagid);
            }
            if (!allScannedTagIDs.contains(tagid)) {
                allScannedTagIDs.add(tagid);
            }
        }
    }

    static int progressBarCount;

    /**
     * Show raises the counter and displays the spinner, while hide lowers it. The spinner
     * disappears only once the count reaches 0 or below, so after show, show, hide it is still
     * visible.
     */
    public void showScanProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            progressBarCount++;
        } else {
            progressBarCount--;
            if (progressBarCount <= 0) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The no-results page goes on the back stack, so back returns to the previous fragment.
     */
    public void showNoResultsFound() {
        NoResultsFoundFragment fragment = new NoResultsFoundFragment();
        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void refresh(String url, String method) {
        boolean samePage = false;
        fetchCards(samePage, url, method);
    }

    /**
     * p needs at least the URL and the method; a third entry, if present, is sent as the body
     * unchanged.
     */
    public void fetchCards(final boolean samePage, String... p) {

        String url = p[0];
        String method = p[1];
        String jsonData = null;
        JSONObject json = new JSONObject();

        if (p.length > 2) {
            jsonData = p[2];
        } else {

            // With no tags the body is {}. With tag T it carries tagIds [T] and hideActions true.
            if (scannedTagIDs.size() > 0) {
                try {
                    json.put("tagIds", new JSONArray(scannedTagIDs));
                    json.put("hideActions", true);

                } catch (JSONException e) {
                    // On a failed put, the partly built object is still sent.
                    e.printStackTrace();
                }
            }
            jsonData = json.toString();
        }

        // The callback runs after the network reply. samePage is captured here so updateCards
        // knows whether to refill or replace the card list.
        TwigmeAPI.fetch(thisActivity, url, method, jsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                updateCards(result.getResponseText(), samePage);
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // The empty-string prefix turns a null failure message into the text null, and the
                // log line does the same.
                Utils.showToast(thisActivity, "" + result.getFailureMessage());
                Log.i(TAG, "" + result.getFailureMessage());
            }
        });
    }

    public void updateCards(String json, boolean samePage) {
        // A null reply stops here, before any Gson parsing.
        apiResponseSource.sourceJson = json;
        if (apiResponseSource.sourceJson == null) {
            return;
        }
        Gson gson = new Gson();
        apiResponseSource = gson.fromJson(apiResponseSource.sourceJson, ApiResponseSource.class);
        // An error flag leaves the screen as it is, with no cards and no no-results page.
        if (apiResponseSource.error == false) {
            if (apiResponseSource.data != null && apiResponseSource.data.elements != null && apiResponseSource.data.elements.size() > 0) {
                // Cards are built from the raw reply text only when at least one element came
                // back.
                initializeCards(json, samePage);
            } else {

                showNoResultsFound();
            }
        }
    }

    /**
     * Only mode 1 is handled. Unlike the no-results page, a new card list here replaces
     * R.id.fragment without being put on the back stack.
     */
    public void displayCards(String cardsJson, boolean samePage, int mode) {

        switch (mode) {
            case 1:
                if (samePage) {
                    ((CardsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment)).initializeCards(cardsJson, true, true, false);
                } else {
                    CardsListFragment fragment = new CardsListFragment();
                    Bundle data = new Bundle();
                    data.putString("cardsJson", cardsJson);
                    data.putBoolean("retainState", false);

                    fragment.setArguments(data);
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragment, fragment);
                    fragmentTransaction.commit();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Always uses mode 1, the only mode displayCards acts on.
     */
    public void initializeCards(String cardsJson, boolean samePage) {
        displayCards(cardsJson, samePage, 1);
    }

}
