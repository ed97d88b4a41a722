/*
 * Runs the login screen: it takes a phone number or email and a password, sends them through
 * TwigmeAPI, and routes by the outcome to the main screen, an app-upgrade prompt, sign-up, OTP
 * verification, or an activation or reset link request. onCreate binds the views and prefills them
 * from intent extras. It then either fills a business picker from the stored "businessList" JSON,
 * where each selection sets the business ID and asks the server for the user's state, or applies
 * the business ID from config. onClick handles the Google sign-in, login and forgot-password
 * buttons, and every network call is wrapped in showScanProgress(true)/(false) around one shared,
 * non-cancelable progress dialog. A device ID is stored directly on newer SDKs, or after a
 * phone-state permission round trip under request code 501 on older ones.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.adapters.CustomSuperSpinnerAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.ConfigHelper;
import me.twig.twigme.helpers.RoundedImageView;
import me.twig.twigme.helpers.SuperSpinner;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.models.MyBusinessListModel;
import me.twig.twigme.models.SuperSpinnerModel;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the Google sign-in, login and forgot-password buttons, which its
 * single onClick tells apart by view id. Every other clickable view gets its own anonymous
 * listener.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Error messages for the username field are set on this wrapping layout, not on the EditText,
     * both by the live TextWatcher and by the button handlers.
     */
    private TextInputLayout mEmailLayout;
    /**
     * Wraps the password field. It receives the empty-password error from the login button, and
     * the forgot-password path clears that error.
     */
    private TextInputLayout mPasswordLayout;
    /**
     * Holds whatever the user typed as username. Later code reads it either as a digits-only phone
     * number or as an email, so nothing here enforces one format.
     */
    TextView mInputEmail;
    EditText mInputPassword;
    /**
     * Set to this activity in onCreate so that anonymous callbacks can pass the activity itself,
     * rather than the application context, to TwigmeAPI and Utils.
     */
    Activity thisActivity;
    Button btnLogin;
    Button fp;
    private String username;
    /**
     * Starts as the "type" extra, or null when absent. getUserStateAfterBusinessSelection
     * overwrites it with "PHONE" or "EMAIL", and the sign-up intents forward its current value.
     */
    private String type;
    private String ProfilePicURI;
    CheckBox showPasswordCheckBox;
    /**
     * One dialog shared by every request in this activity. It is created in onCreate, so
     * showScanProgress must not be reached before that point.
     */
    private TransparentProgressDialog transparentProgressDialog;
    RoundedImageView userProfilePic;
    private LinearLayout laySelectBusiness;
    SuperSpinner spnSelectMyBusiness;
    /**
     * Backing list for the business spinner. Row positions match list indexes, and onItemSelected
     * depends on that when it reads the chosen business back by position.
     */
    List<SuperSpinnerModel> spinnerValues = new ArrayList<>();
    private String businessList;
    /**
     * Tag ID passed in by the caller. setMyBusinessInSpinner compares it case-insensitively to
     * each business to choose the preselected spinner row.
     */
    private String businessTagID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // Assigned before any listener or callback is created, because several of them pass
        // thisActivity to TwigmeAPI or Utils.
        thisActivity = this;
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.activity_login);
        // initViews binds mInputEmail and mInputPassword, so it must run before the username
        // prefill below, or those fields are still null.
        initViews();
        laySelectBusiness = (LinearLayout) findViewById(R.id.laySelectBusiness);
        spnSelectMyBusiness = (SuperSpinner) findViewById(R.id.spnSelectMyBusiness);
        // Each of the three extras falls back to null when the intent lacks it, and later code
        // checks for null before using the value.
        type = getIntent().hasExtra("type") ? getIntent().getStringExtra("type") : null;
        username = getIntent().hasExtra("username") ? getIntent().getStringExtra("username") : null;
        businessTagID = getIntent().hasExtra("businessTagID") ? getIntent().getStringExtra("businessTagID") : null;


        // A username from the caller fills the field and moves focus to the password, so only the
        // password is left to type.
        if (username != null)
        {
            mInputEmail.setText(username);
            mInputPassword.requestFocus();
        }

        //Profile Pic 
        userProfilePic = (RoundedImageView) findViewById(R.id.proilePic);
        ProfilePicURI = getIntent().hasExtra("userProfilePic") ? getIntent().getStringExtra("userProfilePic") : null;

        // With a URI, Picasso loads the picture asynchronously and shows default_user until the
        // load finishes. Without one, the default image is set at once.
        if (ProfilePicURI != null)
        {
            Picasso.with(this).load(ProfilePicURI)
                    .placeholder(R.drawable.default_user)
                    .into(userProfilePic);

        }
        else
        {
            userProfilePic.setImageResource(R.drawable.default_user);
        }


        // The Google button is shown icon-only and shares the activity's onClick, which opens
        // LoginGoogleActivity.
        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_ICON_ONLY);
        signInButton.setOnClickListener(this);

        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        // Being non-cancelable, the dialog cannot be closed with back while a request runs. Only
        // showScanProgress(false) or onDestroy removes it.
        transparentProgressDialog.setCancelable(false);
        // Constants.ALLOW_BUSINESS_SWITCH decides the business source. When true, the user picks
        // from the stored business list. When false, the picker is hidden and the business comes
        // from config.
        if (Constants.ALLOW_BUSINESS_SWITCH)
        {
            // Fills spinnerValues and sets the adapter and initial selection before the listener
            // below is attached.
            setMyBusinessInSpinner();
            spnSelectMyBusiness.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Utils.setBusinessId takes the tag ID (the model's return object) first and
                    // the domain second. StoredData.setBusinessId in the else branch takes them in
                    // the opposite order.
                    Utils.setBusinessId(spinnerValues.get(position).getReturn_obj(), spinnerValues.get(position).getBusinessDomain());
                    StoredData.changePreference(LoginActivity.this, Constants.BUSINESS_ID);
                    // Changing the business re-checks the typed username against the newly chosen
                    // business, which can lead to activation, OTP or sign-up.
                    getUserStateAfterBusinessSelection();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
        }
        else
        {
            //Remove my business spinner
            //Set default business ID from config
            laySelectBusiness.setVisibility(View.GONE);
            // StoredData.setBusinessId receives domain then tag ID, while Utils.setBusinessId on
            // the next line receives tag ID then domain. Keep each order as it is when editing
            // either call.
            StoredData.setBusinessId(this, ConfigHelper.getConfigValue(ConfigHelper.KEY_BUSINESS_DOMAIN), ConfigHelper.getConfigValue(ConfigHelper.KEY_BUSINESS_TAG_ID));
            Utils.setBusinessId(ConfigHelper.getConfigValue(ConfigHelper.KEY_BUSINESS_TAG_ID), ConfigHelper.getConfigValue(ConfigHelper.KEY_BUSINESS_DOMAIN));
            // Records the BUSINESS_ID preference change after both setters, in the same order as
            // the spinner path.
            StoredData.changePreference(LoginActivity.this, Constants.BUSINESS_ID);
        }
        ((ImageView) findViewById(R.id.imgPowerByTwigMe)).setClickable(true);

        // Constants.IS_WORKFLOW_TYPE_BUSINESS chooses which site the "powered by" logo opens: the
        // zvolvWebsite resource over https, or the server resource over http.
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS)
        {
            ((ImageView) findViewById(R.id.imgPowerByTwigMe)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The string resource holds only a host, so the scheme is prefixed before
                    // Uri.parse builds the ACTION_VIEW intent.
                    String url = "https://".concat(getString(R.string.zvolvWebsite));
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            });
        }
        else
        {
            ((ImageView) findViewById(R.id.imgPowerByTwigMe)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The same pattern as above, but with the server resource and plain http.
                    String url = "http://".concat(getString(R.string.server));
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            });
        }

        // SDK_INT > 28 means API 29 and above, where the ID is stored at once. On API 28 and
        // below, askPhonePermission runs first. For example, API 28 goes to the permission path
        // and API 29 stores the ID directly.
        if (Build.VERSION.SDK_INT > 28)
        {
            getAndStoreDeviceUniqueId();
        }
        else
        {
            askPhonePermission();
        }

    }

    /**
     * Classifies the typed username as PHONE or EMAIL, asks the server for that user's state, and
     * reacts. INACTIVE with an email requests an activation mail through resetPassword. INACTIVE
     * with a phone requests a "user_activate" OTP and opens OTPActivity. DOES_NOT_EXIST opens
     * SignupActivity. Any other state only shows the optional server message.
     */
    private void getUserStateAfterBusinessSelection()
    {
        final String userName = mInputEmail.getText().toString();
        // "[0-9]+" needs at least one ASCII digit and nothing else. "9876543210" becomes PHONE,
        // while "" or "+919876543210" becomes EMAIL.
        if (userName.matches("[0-9]+"))
        {
            type = "PHONE";
        }
        else
        {
            type = "EMAIL";
        }
        try
        {
            String userStateUrl;

            if (type.equals("EMAIL"))
            {
                userStateUrl = TwigmeAPI.LOGIN_GET_USER_STATE_URL.replace("###USERNAME###", URLEncoder.encode(userName, "UTF-8"));
            }
            else
            {
                userStateUrl = TwigmeAPI.LOGIN_GET_USER_STATE_URL.replace("###USERNAME###", Uri.encode(userName));
            }

            // The dialog is shown before the request. Each callback path below is responsible for
            // hiding it again.
            showScanProgress(true);
            TwigmeAPI.getUserLoginState(thisActivity, userStateUrl, userName, new TwigmeAPI.IAPICallback()
            {

                @Override
                public void success(final TwigmeAPI.CallResult result)
                {
                    try
                    {
                        // Hidden before parsing, so a JSON exception caught at the end of this
                        // callback cannot leave the dialog showing.
                        showScanProgress(false);
                        JSONObject o = new JSONObject(result.getResponseText());
                        // The server message is shown only when "showmessage" is true and
                        // "message" exists. It is shown for every state, before the state is
                        // examined.
                        if (o.has("showmessage") && o.getBoolean("showmessage") && o.has("message"))
                        {
                            Utils.showToast(getApplicationContext(), "" + o.getString("message"));
                        }
                        if (o.has("data"))
                        {
                            JSONObject data = o.getJSONObject("data");
                            if (data.has("userState"))
                            {
                                // States are compared case-insensitively, so "inactive" and
                                // "INACTIVE" take the same path.
                                if (data.getString("userState").equalsIgnoreCase("INACTIVE"))
                                {
                                    if (type.equalsIgnoreCase("EMAIL"))
                                    {
                                        // Shown again because it was hidden at the top of this
                                        // callback, and a second request starts here.
                                        showScanProgress(true);

                                        /*
                                        * Request for reactivation with email
                                        * */
                                        TwigmeAPI.resetPassword(getApplicationContext(), userName, new TwigmeAPI.IAPICallback()
                                        {
                                            @Override
                                            public void success(TwigmeAPI.CallResult result)
                                            {
                                                showScanProgress(false);
                                                Utils.showToast(getApplicationContext(), getResources().getString(R.string.activationLinkSentMail));

                                            }

                                            @Override
                                            public void failure(TwigmeAPI.CallResult result)
                                            {
                                                showScanProgress(false);
                                                Utils.showToast(getApplicationContext(), "" + result.getFailureMessage());
                                            }
                                        });


                                    }
                                    else
                                    {
                                        // Requests an OTP with purpose "user_activate". The same
                                        // string is sent to OTPActivity as otp_type, so that
                                        // screen handles activation rather than a password reset.
                                        try
                                        {
                                            /*
                                            * Request for reactivation with phone (generate otp)
                                            * */
                                            TwigmeAPI.generateOTP(getApplicationContext(), userName, "user_activate", new TwigmeAPI.IAPICallback()
                                            {
                                                @Override
                                                public void success(TwigmeAPI.CallResult result)
                                                {
                                                    showScanProgress(false);
                                                    final Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                                                    intent.putExtra("mobile_number", userName);
                                                    try
                                                    {
                                                        JSONObject responseJsonObject = new JSONObject(result.getResponseText());
                                                        if (responseJsonObject.has("data"))
                                                        {
                                                            // org.json's getString turns a nested object into
                                                            // its JSON text, so re-parsing it works whether
                                                            // "data" arrives as an object or as a JSON-encoded
                                                            // string.
                                                            JSONObject dataJSONObject = new JSONObject(responseJsonObject.getString("data"));
                                                            // OTPActivity reads these extras. If any of the four
                                                            // otp_* keys is missing, getString throws, so the
                                                            // catch below shows a toast instead of opening the
                                                            // screen.
                                                            intent.putExtra("activate_with_password", true);
                                                            intent.putExtra("mobile_number", userName);
                                                            intent.putExtra("otp_size", dataJSONObject.getString("otp_size"));
                                                            intent.putExtra("otp_valid_time", dataJSONObject.getString("otp_valid_time"));
                                                            intent.putExtra("otp_trap_number", dataJSONObject.getString("otp_trap_number"));
                                                            intent.putExtra("otp_trap_message_body_regex", dataJSONObject.getString("otp_trap_message_body_regex"));
                                                            intent.putExtra("otp_type", "user_activate");
                                                            intent.putExtra("otp_top_message", getString(R.string.otp_verify_reactivate));
                                                            intent.putExtra("otp_button_text", getString(R.string.otp_button_activate));
                                                            startActivity(intent);
                                                        }
                                                        else
                                                        {
                                                            Utils.showToast(getApplicationContext(), getResources().getString(R.string.invalidOTPData));

                                                        }
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                        Utils.showToast(getApplicationContext(), null);
                                                    }
                                                }

                                                @Override
                                                public void failure(TwigmeAPI.CallResult result)
                                                {
                                                    showScanProgress(false);
                                                    Utils.showToast(getApplicationContext(), "" + result.getFailureMessage());
                                                    Utils.logComplete("" + result.getFailureMessage());
                                                }
                                            });
                                        }
                                        catch (Exception e)
                                        {
                                            showScanProgress(false);
                                            Utils.showToast(getApplicationContext(), null);
                                            e.printStackTrace();
                                        }

                                    }
                                }
                                else if (data.getString("userState").equalsIgnoreCase("DOES_NOT_EXIST"))
                                {
                                    // A new user goes to SignupActivity with the detected type and
                                    // the typed username.
                                    showScanProgress(false);
                                    Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
                                    intent.putExtra("type", type);
                                    intent.putExtra("username", userName);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Parse errors are only logged. The dialog was already hidden at the start
                        // of this callback.
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(TwigmeAPI.CallResult result)
                {
                    showScanProgress(false);
                    Utils.showToast(getApplicationContext(), "" + result.getFailureMessage());
                }

            });
        }
        catch (Exception e)
        {
            // Catches the URLEncoder exception and anything thrown synchronously while starting
            // the request. The toast gets null and no specific text.
            e.printStackTrace();
            Utils.showToast(thisActivity, null);

        }
    }

    /**
     * Reads the stored "businessList" JSON array and wraps it as {"business_list": [...]} so Gson
     * can map it onto MyBusinessListModel. It then adds one spinner row per business and selects
     * the row whose tag ID matches the businessTagID extra. A missing list, unparsable JSON or an
     * empty model each show a toast and leave the spinner without an adapter.
     */
    private void setMyBusinessInSpinner()
    {
        String myBusinessListString = StoredData.get(this, "businessList");
        if (myBusinessListString != null)
        {
            try
            {
                JSONObject jsonObject = new JSONObject();
                // The JSONArray constructor throws when the stored text is not an array, for
                // example an object string. That case lands in the catch below.
                jsonObject.put("business_list", new JSONArray(myBusinessListString));
                Gson gson = new Gson();
                MyBusinessListModel myBusinessListModel = gson.fromJson(jsonObject.toString(), MyBusinessListModel.class);

                List<String> myBusinessArrayList = new ArrayList<>();

                if (myBusinessListModel != null && myBusinessListModel.getBusinessList() != null)
                {
                    MyBusinessListModel.MyBusinessList[] myBusinessListArray = myBusinessListModel.getBusinessList();
                    // Defaults to row 0 when the extra is null or matches no business. The loop
                    // keeps overwriting on each match, so the last match wins. Tags [A, B, A] with
                    // the extra "a" give position 2.
                    int selectedPosition = 0;
                    int counter = 0;
                    for (MyBusinessListModel.MyBusinessList list : myBusinessListArray)
                    {
                        // The business name is the row's display text. The tag ID is stored as the
                        // return object that onItemSelected passes to Utils.setBusinessId.
                        SuperSpinnerModel superSpinnerModel = new SuperSpinnerModel(list.getBusinessName(), list.getBusinessTagID());
                        superSpinnerModel.setBusinessDomain(list.getBusinessDomain());
                        spinnerValues.add(superSpinnerModel);
                        if (businessTagID != null && businessTagID.equalsIgnoreCase(list.getBusinessTagID()))
                        {
                            selectedPosition = counter;
                        }
                        counter++;
                    }

                    CustomSuperSpinnerAdapter adapter = new CustomSuperSpinnerAdapter(this, R.layout.super_spinner_rows, spinnerValues);
                    spnSelectMyBusiness.setAdapter(adapter);
                    // Preselects the row computed above so the caller's business appears chosen.
                    spnSelectMyBusiness.setSelection(selectedPosition);
                }
                else
                {
                    Utils.showToast(this, null);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Utils.showToast(this, null);
            }
        }
        else
        {
            Utils.showToast(this, null);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dismissing here keeps a dialog left open by an unfinished request from outliving this
        // activity's window.
        if (transparentProgressDialog != null)
        {
            transparentProgressDialog.dismiss();
        }
    }


    /**
     * Progress dialog Handler,
     * shows or hides the progress dialog according to the flag
     *
     * @param flag - boolean value to show or hide the progress dailog
     */
    public synchronized void showScanProgressDialog(boolean flag)
    {
        // Both progress methods are synchronized on the activity. Show and dismiss act on the one
        // dialog created in onCreate.
        if (flag)
        {
            transparentProgressDialog.show();
        }
        else
        {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Shows or hides the progress dialog
     */
    public synchronized void showScanProgress(boolean showProgress)
    {
        // Every call site in this class uses this wrapper rather than showScanProgressDialog
        // directly.
        showScanProgressDialog(showProgress);
    }

    /**
     * Binds the input fields and buttons and attaches their listeners. onCreate calls it right
     * after setContentView.
     */
    private void initViews()
    {
        mEmailLayout = (TextInputLayout) findViewById(R.id.email_layout);
        mPasswordLayout = (TextInputLayout) findViewById(R.id.password_layout);
        mInputEmail = (TextView) findViewById(R.id.eTEmail);
        mInputPassword = (EditText) findViewById(R.id.eTPassword);
        btnLogin = (Button) findViewById(R.id.butlif);
        fp = (Button) findViewById(R.id.butfp);
        // Both buttons go to the activity's onClick, which tells them apart by view id.
        btnLogin.setOnClickListener(this);
        fp.setOnClickListener(this);

        showPasswordCheckBox = (CheckBox) findViewById(R.id.show_password_cb);
        showPasswordCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked shows the password using the visible-password variation. Unchecked
                // restores masked input by combining the text class with the password variation.
                if (((CheckBox) v).isChecked())
                {
                    mInputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                else
                {
                    mInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        // Validates on every edit, not only on submit. Emptying the field shows the error at once,
        // and typing any character clears it.
        mInputEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Only a length of zero counts as empty, so a field holding only spaces passes
                // this check.
                if (mInputEmail.getText().toString().length() <= 0)
                {
                    mEmailLayout.setError(getResources().getString(R.string.phoneOrEmailCanNotBeEmpty));
                }
                else
                {
                    mEmailLayout.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    /**
     * True when the text is null or has length zero. " " counts as non-empty, matching the
     * TextWatcher rule.
     */
    private boolean isEmptyEmail()
    {
        return !(mInputEmail.getText() != null && !mInputEmail.getText().toString().isEmpty());
    }

    /**
     * The same emptiness rule for the password. Whitespace-only passwords are not rejected here.
     */
    private boolean isEmptyPassword()
    {
        return !(mInputPassword.getText() != null && !mInputPassword.getText().toString().isEmpty());
    }

    @Override
    public void onClick(View v)
    {
        // Every click hides the keyboard before the button is handled, so dialogs and snackbars
        // are not hidden behind it.
        Utils.hideKeyboard(LoginActivity.this);

        switch (v.getId())
        {
            case R.id.sign_in_button:
                // Google sign-in replaces this screen. The flags start LoginGoogleActivity as the
                // root of a fresh task, and finish() ends this activity.
                Intent intent = new Intent(getApplicationContext(), LoginGoogleActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            case R.id.butlif:
                Utils.hideKeyboard(this);
                // Both checks run before either error is set, so when both fields are empty both
                // errors show together.
                boolean emptyEmail = isEmptyEmail();
                boolean emptyPassword = isEmptyPassword();

                if (emptyEmail)
                {
                    mEmailLayout.setError(getResources().getString(R.string.phoneOrEmailCanNotBeEmpty));
                }
                if (emptyPassword)
                {
                    mPasswordLayout.setError(getResources().getString(R.string.passwordCanNotBeEmpty));
                }
                if (emptyEmail || emptyPassword)
                {
                    // Missing input; don't attempt login.
                    btnLogin.setEnabled(true);
                    break;
                }

                // Named email, but it holds whatever was typed, including a phone number. The
                // failure paths below reuse it as either.
                final String email = mInputEmail.getText().toString();
                String password = mInputPassword.getText().toString();


                showScanProgress(true);
                TwigmeAPI.loginTwigMe(this, email, password, null, new TwigmeAPI.IAPICallback()
                {
                    @Override
                    public void success(TwigmeAPI.CallResult result)
                    {
                        showScanProgress(false);
                        // checkAppVersion parses the login response and either shows an upgrade
                        // dialog or opens MainActivity.
                        checkAppVersion(result);

                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult result)
                    {
                        btnLogin.setEnabled(true);
                        showScanProgress(false);
                        // Error code 1 (not activated) offers an activation link. Code 4 (phone
                        // not verified) offers an OTP. Codes 2, 3 and any other value share the
                        // default branch.
                        switch (result.getErrorCode())
                        {
                            case 1://not activated error
                                final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
                                // LENGTH_INDEFINITE keeps the snackbar on screen until its action
                                // is tapped or it is replaced.
                                Snackbar notActivated = Snackbar
                                        .make(coordinatorLayout, getResources().getString(R.string.userNotActivateResendActivationLink), Snackbar.LENGTH_INDEFINITE)
                                        .setAction(getResources().getString(R.string.ok), new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View view)
                                            {
                                                showScanProgress(true);
                                                // resetPassword on the typed username, used here to
                                                // resend the activation link the snackbar mentions.
                                                TwigmeAPI.resetPassword(thisActivity, email, new TwigmeAPI.IAPICallback()
                                                {
                                                    @Override
                                                    public void success(TwigmeAPI.CallResult result)
                                                    {
                                                        showScanProgress(false);
                                                        Snackbar.make(coordinatorLayout, getResources().getString(R.string.activationLinkSentMail), Snackbar.LENGTH_LONG).show();
                                                    }

                                                    @Override
                                                    public void failure(TwigmeAPI.CallResult result)
                                                    {
                                                        showScanProgress(false);
                                                        Utils.showToast(getApplicationContext(), result.getFailureMessage());
                                                    }
                                                });

                                            }
                                        });
                                notActivated.show();
                                break;

                            case 4://phone number not verified
                                // Prefixing "" turns a null failure message into the text "null",
                                // so Snackbar.make always receives a string.
                                String errorMsg = "" + result.getFailureMessage();
                                final Snackbar snackbar = Snackbar
                                        .make((CoordinatorLayout) findViewById(R.id.coordinatorLayout), errorMsg, Snackbar.LENGTH_INDEFINITE);

                                snackbar.setAction(getResources().getString(R.string.cancel), new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        snackbar.dismiss();
                                    }
                                })
                                        .setAction(getResources().getString(R.string.sendOTPVerify), new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // The typed username is taken as the phone number
                                                // that gets the activation OTP.
                                                final String mobile_number = email;

                                                try
                                                {
                                                    showScanProgress(true);

                                                    TwigmeAPI.generateOTP(getApplicationContext(), mobile_number, "user_activate", new TwigmeAPI.IAPICallback()
                                                    {
                                                        @Override
                                                        public void success(TwigmeAPI.CallResult result)
                                                        {
                                                            showScanProgress(false);
                                                            final Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                                                            intent.putExtra("mobile_number", mobile_number);
                                                            // The typed password is sent to OTPActivity along
                                                            // with the OTP settings.
                                                            intent.putExtra("password", mInputPassword.getText().toString());
                                                            try
                                                            {
                                                                JSONObject responseJsonObject = new JSONObject(result.getResponseText());
                                                                if (responseJsonObject.has("data"))
                                                                {
                                                                    // As in the state check, "data" is re-parsed from
                                                                    // getString. A missing otp_* key throws into the
                                                                    // catch, which shows a toast and hides the dialog.
                                                                    JSONObject dataJSONObject = new JSONObject(responseJsonObject.getString("data"));
                                                                    intent.putExtra("mobile_number", mobile_number);
                                                                    intent.putExtra("otp_size", dataJSONObject.getString("otp_size"));
                                                                    intent.putExtra("otp_valid_time", dataJSONObject.getString("otp_valid_time"));
                                                                    intent.putExtra("otp_trap_number", dataJSONObject.getString("otp_trap_number"));
                                                                    intent.putExtra("otp_trap_message_body_regex", dataJSONObject.getString("otp_trap_message_body_regex"));
                                                                    intent.putExtra("otp_type", "user_activate");
                                                                    intent.putExtra("otp_top_message", getString(R.string.otp_verify_reactivate));
                                                                    intent.putExtra("otp_button_text", getString(R.string.otp_button_activate));
                                                                    startActivity(intent);
                                                                }
                                                                else
                                                                {
                                                                    Utils.showToast(getApplicationContext(), "Invalid OTP data");
                                                                }
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                e.printStackTrace();
                                                                Utils.showToast(getApplicationContext(), null);
                                                                showScanProgress(false);
                                                            }

                                                        }

                                                        @Override
                                                        public void failure(TwigmeAPI.CallResult result)
                                                        {
                                                            showScanProgress(false);
                                                            Utils.showToast(thisActivity, "" + result.getFailureMessage());
                                                            Utils.logComplete("" + result.getFailureMessage());
                                                        }
                                                    });
                                                }
                                                catch (Exception e)
                                                {
                                                    Utils.showToast(getApplicationContext(), null);
                                                    e.printStackTrace();
                                                    showScanProgress(false);
                                                }
                                            }
                                        });
                                snackbar.show();
                                break;
                            case 2:
                            case 3:
                            default:
                                // With Constants.ALLOW_LOGIN_ONLY_BUSINESS_USER, the server
                                // message is shown. Otherwise only a message containing "User does
                                // not exist" opens sign-up, and every other failure shows nothing.
                                // contains is case-sensitive, so "user does not exist" does not
                                // match.
                                if (Constants.ALLOW_LOGIN_ONLY_BUSINESS_USER)
                                {
                                    Utils.showToast(getApplicationContext(), result.getFailureMessage());
                                }
                                else
                                {
                                    if (result.getFailureMessage() != null && result.getFailureMessage().contains("User does not exist"))
                                    {
                                        Intent signUpIntent = new Intent(getApplicationContext(), SignupActivity.class);
                                        // Forwards the type field as it currently stands: the
                                        // intent value, or the PHONE/EMAIL set by the last
                                        // business selection.
                                        signUpIntent.putExtra("type", type);
                                        signUpIntent.putExtra("username", email);
                                        startActivity(signUpIntent);
                                    }
                                }
                                break;
                        }
                    }
                });
                break;

            case R.id.butfp:

                // An empty username shows its error and clears any stale password error, since a
                // reset needs no password.
                if (isEmptyEmail())
                {
                    mEmailLayout.setError(this.getResources().getString(R.string.phoneOrEmailCanNotBeEmpty));
                    mPasswordLayout.setError(null);
                    fp.setEnabled(true);
                }
                else
                {
                    // TextUtils.isDigitsOnly tests Character.isDigit on each character.
                    // Digits-only input must also be exactly 10 long: "9876543210" gets an OTP,
                    // while "98765" gets the ten-digit toast.
                    if (TextUtils.isDigitsOnly(mInputEmail.getText().toString()))
                    {
                        if (mInputEmail.getText().toString().length() == 10)
                        {
                            final String mobile_number = mInputEmail.getText().toString();
                            try
                            {
                                showScanProgress(true);

                                // OTP purpose "reset_password", also sent as otp_type with the
                                // reset-password message and button text.
                                TwigmeAPI.generateOTP(getApplicationContext(), mobile_number, "reset_password", new TwigmeAPI.IAPICallback()
                                {
                                    @Override
                                    public void success(TwigmeAPI.CallResult result)
                                    {
                                        showScanProgress(false);
                                        final Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                                        intent.putExtra("mobile_number", mobile_number);
                                        // Passes the password field's current text along. It may
                                        // be empty, because forgot-password does not validate the
                                        // password.
                                        intent.putExtra("password", mInputPassword.getText().toString());
                                        try
                                        {
                                            JSONObject responseJsonObject = new JSONObject(result.getResponseText());
                                            if (responseJsonObject.has("data"))
                                            {
                                                JSONObject dataJSONObject = new JSONObject(responseJsonObject.getString("data"));
                                                intent.putExtra("mobile_number", mobile_number);
                                                intent.putExtra("otp_size", dataJSONObject.getString("otp_size"));
                                                intent.putExtra("otp_valid_time", dataJSONObject.getString("otp_valid_time"));
                                                intent.putExtra("otp_trap_number", dataJSONObject.getString("otp_trap_number"));
                                                intent.putExtra("otp_trap_message_body_regex", dataJSONObject.getString("otp_trap_message_body_regex"));
                                                intent.putExtra("otp_type", "reset_password");
                                                intent.putExtra("otp_top_message", getString(R.string.otp_verify_reset_password));
                                                intent.putExtra("otp_button_text", getString(R.string.otp_button_reset_password));

                                                startActivity(intent);
                                            }
                                            else
                                            {
                                                Utils.showToast(getApplicationContext(), getResources().getString(R.string.invalidOTPData));

                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            Utils.showToast(getApplicationContext(), null);
                                            showScanProgress(false);
                                        }

                                    }

                                    @Override
                                    public void failure(TwigmeAPI.CallResult result)
                                    {
                                        showScanProgress(false);
                                        Utils.showToast(thisActivity, "" + result.getFailureMessage());
                                        Utils.logComplete("" + result.getFailureMessage());
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                Utils.showToast(getApplicationContext(), null);
                                e.printStackTrace();
                                showScanProgress(false);
                            }
                        }
                        else
                        {
                            Utils.showToast(getApplicationContext(), getResources().getString(R.string.validTenDigitMobileNumber));
                            fp.setEnabled(true);
                        }
                    }
                    else
                    {
                        // Any input that is not digits-only is treated as an email, and
                        // resetPassword requests a reset link for it.
                        final String emailaddress = mInputEmail.getText().toString();
                        showScanProgress(true);
                        //reset password api call
                        TwigmeAPI.resetPassword(this, emailaddress, new TwigmeAPI.IAPICallback()
                        {
                            @Override
                            public void success(TwigmeAPI.CallResult result)
                            {
                                showScanProgress(false);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.resetLinkMailedToUser), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult result)
                            {
                                showScanProgress(false);
                                Utils.showToast(getApplicationContext(), result.getFailureMessage());
                            }
                        });
                    }
                }
                break;

        }
    }

    private void openPlayStoreIntent()
    {
        final String appPackageName = getPackageName();
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Reads the login response. "error" true only shows a toast and keeps the user here.
     * "new_version_available" false opens MainActivity with the raw response as an extra. When it
     * is true, "force_upgrade" picks between two dialogs. A missing boolean key makes getBoolean
     * throw, which is only logged and leaves the user on this screen.
     */
    private void checkAppVersion(final TwigmeAPI.CallResult result)
    {
        try
        {
            JSONObject json = new JSONObject(result.getResponseText());
            if (json.getBoolean("error"))
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failedToCheckAppVersion), Toast.LENGTH_LONG).show();
            }
            else
            {
                if (json.getBoolean("new_version_available"))
                {
                    if (json.getBoolean("force_upgrade"))
                    {
                        // Forced upgrade: both buttons finish this activity, and upgrade opens the
                        // store first. Non-cancelable, so back cannot skip the choice.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.newVersionAvailableForce))
                                .setPositiveButton(getResources().getString(R.string.upgrade), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        openPlayStoreIntent();
                                        finish();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        finish();
                                    }
                                });
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                    else
                    {
                        // Optional upgrade: upgrade opens the store and finishes, while "remind
                        // later" continues into the app.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.newVersionAvailable))
                                .setPositiveButton(getResources().getString(R.string.upgrade), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        openPlayStoreIntent();
                                        finish();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.remind_later), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        // Passes the whole login response on, so MainActivity gets
                                        // the dashboard data from this reply.
                                        intent.putExtra("dashboard_response_in_login", result.getResponseText());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                }
                else
                {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("dashboard_response_in_login", result.getResponseText());
                    // The clear-task flags make MainActivity the root of a new task, so back does
                    // not return to this login screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks only when no device ID is stored yet (null or blank), so later launches skip the
     * prompt. PermissionManagerActivity requests READ_PHONE_STATE and reports back under request
     * code 501.
     */
    private void askPhonePermission()
    {
        String deviceId = StoredData.get(this, "deviceId");
        if (deviceId == null || deviceId.trim().length() == 0)
        {
            Intent intent = new Intent(thisActivity, PermissionManagerActivity.class);
            intent.putExtra("permissionNames", new String[]{Manifest.permission.READ_PHONE_STATE});
            intent.putExtra("message", getApplicationContext().getResources().getString(R.string.deviceIdAccessRequired));
            startActivityForResult(intent, 501);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 501:
                // The ID is stored only for RESULT_OK with a true "result" extra. A refusal stores
                // nothing, so the next onCreate asks again.
                if (resultCode == RESULT_OK)
                {
                    boolean result = data.getBooleanExtra("result", false);
                    if (result)
                    {
                        getAndStoreDeviceUniqueId();
                    }
                }
                break;
        }
    }

    private void getAndStoreDeviceUniqueId()
    {
        // Saves the ID under "deviceId", the same key askPhonePermission checks before prompting.
        StoredData.set(this, "deviceId", Utils.getUniqueDeviceId(this));
    }
}
