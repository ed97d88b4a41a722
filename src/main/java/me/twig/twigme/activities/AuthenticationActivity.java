/*
 * Runs the sign-in entry screen, where the user types an email or phone number, or starts a QR
 * scan or Google sign-in. On Next, the input is checked against the login-mode flags in Constants
 * and the server is asked for that user's state. The reply then routes to SignupActivity or
 * LoginActivity. A QR scan runs in two steps: a permission activity first, then the scanner, and
 * the scanned text goes to a result activity. A single non-cancelable progress dialog is created
 * in initialize() and shown during the network call; every callback outcome dismisses it, and
 * onDestroy() dismisses it too.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;

import java.net.URLEncoder;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.ConfigHelper;
import me.twig.twigme.helpers.CustomEditText;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public class AuthenticationActivity extends BaseActivity implements View.OnClickListener {
    public static final String IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH";
    Button btnNext;
    Button btn_scan_qr_login_signup;
    /**
     * Single input field read by nextClickCheck(); its text decides both validation and the
     * PHONE/EMAIL type.
     */
    EditText email_phone;
    TextInputLayout email_phone_textInputLayout;
    ImageView iv;
    private LinearLayout layScanQR;
    SharedPreferences preferences;
    TabHost tabHost;
    TabWidget tabWidget;
    TextView text_title;
    /**
     * Created in initialize(), so showScanProgressDialog() may only be called after onCreate() has
     * run.
     */
    private TransparentProgressDialog transparentProgressDialog;
    CustomEditText txtEmail;
    CustomEditText txtPhone;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is copied to a local and null-checked so that destroying the activity before
        // initialize() ran does not throw.
        TransparentProgressDialog transparentProgressDialog = this.transparentProgressDialog;
        if (transparentProgressDialog != null) {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Synchronized on the activity so show and dismiss requests from the network callbacks do not
     * interleave.
     */
    public synchronized void showScanProgressDialog(boolean show) {
        if (show) {
            this.transparentProgressDialog.show();
        } else {
            this.transparentProgressDialog.dismiss();
        }
    }

    public synchronized void showScanProgress(boolean isShow) {
        showScanProgressDialog(isShow);
    }

    @Override
    public void onBackPressed() {
        // Closes this screen directly instead of delegating to the superclass.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.activity_authentication);
        // When business switching is off, the configured business is pinned before any view is
        // built. StoredData receives (domain, tag id), while Utils receives them in the reverse
        // order (tag id, domain).
        if (!Constants.ALLOW_BUSINESS_SWITCH) {
            StoredData.setBusinessId(this, ConfigHelper.getConfigValue(ConfigHelper.KEY_BUSINESS_DOMAIN), ConfigHelper.getConfigValue(ConfigHelper.KEY_BUSINESS_TAG_ID));
            Utils.setBusinessId(ConfigHelper.getConfigValue(ConfigHelper.KEY_BUSINESS_TAG_ID), ConfigHelper.getConfigValue(ConfigHelper.KEY_BUSINESS_DOMAIN));
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        initialize();
    }

    private void initialize() {
        this.iv = (ImageView) findViewById(R.id.imageView);
        this.btnNext = (Button) findViewById(R.id.btnNext);
        this.tabHost = (TabHost) findViewById(R.id.tabsAuthPhoneEmail);
        // A TabHost looked up by id must have setup() called before addTab(), or adding tabs
        // throws.
        this.tabHost.setup();
        TabHost.TabSpec tabSpec = this.tabHost.newTabSpec("Email_Tab");
        tabSpec.setContent(R.id.tab_email);
        tabSpec.setIndicator(getResources().getString(R.string.email));
        this.tabHost.addTab(tabSpec);
        TabHost.TabSpec ts2 = this.tabHost.newTabSpec("Phone_Tab");
        ts2.setContent(R.id.tab_phone);
        ts2.setIndicator(getResources().getString(R.string.phone_number));
        this.tabHost.addTab(ts2);
        this.email_phone_textInputLayout = (TextInputLayout) findViewById(R.id.email_phone_textInputLayout);
        this.text_title = (TextView) findViewById(R.id.text_title);
        this.txtEmail = (CustomEditText) findViewById(R.id.txtEmail);
        this.txtPhone = (CustomEditText) findViewById(R.id.txtPhone);
        this.email_phone = (EditText) findViewById(R.id.email_phone);
        // If both only-email and only-mobile flags are set, the email title and hint win; if
        // neither is set, the layout's own title and hint stay.
        if (Constants.ALLOW_LOGIN_WITH_ONLY_EMAIL || Constants.ALLOW_LOGIN_WITH_ONLY_MOBILE) {
            if (Constants.ALLOW_LOGIN_WITH_ONLY_EMAIL) {
                this.text_title.setText(getString(R.string.enter_email));
                this.email_phone_textInputLayout.setHint(getString(R.string.email));
            } else if (Constants.ALLOW_LOGIN_WITH_ONLY_MOBILE) {
                this.text_title.setText(getString(R.string.enter_phone));
                this.email_phone_textInputLayout.setHint(getString(R.string.phone));
            }
        }
        this.layScanQR = (LinearLayout) findViewById(R.id.layScanQR);
        this.layScanQR.setOnClickListener(this);
        this.btnNext.setOnClickListener(this);
        SignInButton google = (SignInButton) findViewById(R.id.sign_in_button);
        // The Google button and its divider image are hidden, but the button is still configured
        // and gets a listener below.
        if (Constants.BLOCK_GOOGLE_LOGIN) {
            google.setVisibility(8);
            ((ImageView) findViewById(R.id.or_img)).setVisibility(8);
        }
        google.setSize(1);
        setGooglePlusButtonText(google, "Sign in with Google");
        google.setOnClickListener(this);
        this.transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        this.transparentProgressDialog.setCancelable(false);
        ((ImageView) findViewById(R.id.imgPowerByTwigMe)).setClickable(true);
        // The footer logo opens one of two sites: an https URL from the website string in
        // business-workflow mode, otherwise an http URL built from the server string.
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
            ((ImageView) findViewById(R.id.imgPowerByTwigMe)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = "https://".concat(AuthenticationActivity.this.getString(R.string.zvolvWebsite));
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    AuthenticationActivity.this.startActivity(intent);
                }
            });
        } else {
            ((ImageView) findViewById(R.id.imgPowerByTwigMe)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = "http://".concat(AuthenticationActivity.this.getString(R.string.server));
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    AuthenticationActivity.this.startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                nextClickCheck();
                return;
            case R.id.layScanQR:
                scanQR();
                return;
            // The Google sign-in screen replaces this one; finish() removes this activity so it is
            // not returned to.
            case R.id.sign_in_button:
                Intent intent = new Intent(getApplicationContext(), LoginGoogleActivity.class);
                intent.addFlags(335577088);
                startActivity(intent);
                finish();
                return;
            default:
                return;
        }
    }

    private void nextClickCheck() {
        String message;
        try {
            String username = this.email_phone.getText().toString().trim();
            String type = username.matches("[0-9]+") ? "PHONE" : "EMAIL";
            // The empty-input message follows the same flag priority as the title: email first,
            // then mobile, then the combined prompt.
            if (username.length() == 0) {
                if (Constants.ALLOW_LOGIN_WITH_ONLY_EMAIL) {
                    Utils.showToast(getApplicationContext(), getResources().getString(R.string.pleaseEnterMail));
                } else if (Constants.ALLOW_LOGIN_WITH_ONLY_MOBILE) {
                    Utils.showToast(getApplicationContext(), getResources().getString(R.string.pleaseEnterPhone));
                } else {
                    Utils.showToast(getApplicationContext(), getResources().getString(R.string.pleaseEnterMailPhone));
                }
            } else if ((Constants.ALLOW_LOGIN_WITH_ONLY_EMAIL || Constants.ALLOW_LOGIN_WITH_ONLY_MOBILE) ? (!Constants.ALLOW_LOGIN_WITH_ONLY_EMAIL || Utils.isValidEmail(username)) ? !Constants.ALLOW_LOGIN_WITH_ONLY_MOBILE || Utils.isValidMobile(username) : false : Utils.isValidEmail(username) || Utils.isValidMobile(username)) {
                showScanProgress(true);
                if (username.matches("[0-9]+")) {
                    // The ###USERNAME### placeholder is replaced with the encoded username;
                    // digit-only names use URLEncoder, all others Uri.encode.
                    message = TwigmeAPI.LOGIN_GET_USER_STATE_URL.replace("###USERNAME###", URLEncoder.encode(username, "UTF-8"));
                } else {
                    message = TwigmeAPI.LOGIN_GET_USER_STATE_URL.replace("###USERNAME###", Uri.encode(username));
                }
                // Business-only login mode appends a fixed suffix to the request URL.
                String url = Constants.ALLOW_LOGIN_ONLY_BUSINESS_USER ? message.concat("GET_USER_STATE_HACK") : message;
                // Final copies so the anonymous callback can capture the username and type.
                final String username2 = username;
                final String type2 = type;
                TwigmeAPI.getUserLoginState(this, url, username, new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult callResult) {
                        try {
                            JSONObject obj = new JSONObject(callResult.getResponseText());
                            if (obj.has("data")) {
                                JSONObject jsonObj = obj.getJSONObject("data");
                                if (jsonObj.has("userProfilePic") && !jsonObj.getString("userProfilePic").equals("null")) {
                                    jsonObj.getString("userProfilePic");
                                }
                                try {
                                    new JSONObject(callResult.getResponseText());
                                    // Defaults to an empty string, so a reply without
                                    // business_list overwrites any previously stored list.
                                    String businessList = "";
                                    if (jsonObj.has("business_list")) {
                                        businessList = jsonObj.getString("business_list");
                                    }
                                    StoredData.set(AuthenticationActivity.this, "businessList", businessList);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The dialog is dismissed before any navigation, so it never stays
                                // over this screen after the user returns.
                                AuthenticationActivity.this.showScanProgress(false);
                                if (jsonObj.has("userState")) {
                                    // Outside business-only mode, a userState of DOES_NOT_EXIST is
                                    // the only value that opens sign-up, passing the type and
                                    // username.
                                    if (!Constants.ALLOW_LOGIN_ONLY_BUSINESS_USER) {
                                        if (jsonObj.getString("userState").equalsIgnoreCase("DOES_NOT_EXIST")) {
                                            // The server text is shown only when showmessage is
                                            // true and a message is present.
                                            if (obj.has("showmessage") && obj.getBoolean("showmessage") && obj.has("message")) {
                                                Utils.showToast(AuthenticationActivity.this.getApplicationContext(), "" + obj.getString("message"));
                                            }
                                            Intent inn = new Intent(AuthenticationActivity.this.getApplicationContext(), SignupActivity.class);
                                            inn.putExtra("type", type2);
                                            inn.putExtra("username", username2);
                                            AuthenticationActivity.this.startActivity(inn);
                                        }
                                    } else {
                                        // In business-only mode every reported userState goes to
                                        // LoginActivity with the same type and username extras.
                                        Intent inn2 = new Intent(AuthenticationActivity.this.getApplicationContext(), LoginActivity.class);
                                        inn2.putExtra("type", type2);
                                        inn2.putExtra("username", username2);
                                        AuthenticationActivity.this.startActivity(inn2);
                                    }
                                }
                            } else {
                                AuthenticationActivity.this.showScanProgress(false);
                            }
                        } catch (Exception e2) {
                            // Any parse or JSON error dismisses the non-cancelable dialog, which
                            // would otherwise block the screen.
                            e2.printStackTrace();
                            AuthenticationActivity.this.showScanProgress(false);
                        }
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult callResult) {
                        // Network failures dismiss the dialog and show the failure message from
                        // the call result.
                        AuthenticationActivity.this.showScanProgress(false);
                        Utils.showToast(AuthenticationActivity.this.getApplicationContext(), "" + callResult.getFailureMessage());
                    }
                });
            } else if (Constants.ALLOW_LOGIN_WITH_ONLY_EMAIL && !Utils.isValidEmail(username)) {
                Utils.showToast(getApplicationContext(), getResources().getString(R.string.pleaseEnterMail));
            } else if (Constants.ALLOW_LOGIN_WITH_ONLY_MOBILE) {
                Utils.showToast(getApplicationContext(), getResources().getString(R.string.pleaseEnterValidPhone));
            } else {
                Utils.showToast(getApplicationContext(), getResources().getString(R.string.pleaseEnterValidEmailPhone));
            }
        } catch (Exception e) {
            // Catches errors such as the checked exception declared by URLEncoder.encode.
            e.printStackTrace();
            Utils.showToast(this, null);
        }
    }

    /**
     * Asks the permission activity for camera access, showing an explanation; request code 201
     * routes its reply back to onActivityResult().
     */
    private void scanQR() {
        Intent intent = new Intent(getApplicationContext(), PermissionManagerActivity.class);
        intent.putExtra("permissionNames", new String[]{"android.permission.CAMERA"});
        intent.putExtra("message", getResources().getString(R.string.cameraAccess));
        startActivityForResult(intent, 201);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code -1 is handled; any other code from either request is ignored.
        if (resultCode == -1) {
            if (requestCode == 201) {
                // A true "result" extra from the permission step starts the scanner under request
                // code 49374, which the next branch handles.
                if (intent.getBooleanExtra("result", false)) {
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setRequestCode(49374);
                    integrator.initiateScan();
                    return;
                }
                return;
            } else if (requestCode == 49374) {
                Intent intn = new Intent(getApplicationContext(), ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.class);
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                // A null parse result and a null scan content get different toasts; only non-null
                // content is forwarded as "result_text".
                if (scanResult != null) {
                    String result = scanResult.getContents();
                    if (result != null) {
                        intn.putExtra("result_text", result);
                        startActivity(intn);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.nothingScan), 1).show();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.FailedGetScanResult), 1).show();
                }
            }
        }
    }

    /**
     * Changes only the first TextView child found; if the button has no TextView child, nothing
     * changes.
     */
    public void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View child = signInButton.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setText(buttonText);
                return;
            }
        }
    }

    private void initOnboarding() {
        // Reads the onboarding_complete flag from the private "my_preferences" file; while it is
        // false, onboarding starts and this screen closes.
        if (!getSharedPreferences("my_preferences", 0).getBoolean("onboarding_complete", false)) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
        }
    }
}
