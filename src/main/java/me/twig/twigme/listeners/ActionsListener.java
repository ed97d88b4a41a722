/*
 * Turns a tap on a server-described widget into one of many actions, chosen by the action type
 * string in the InputWidgetDataSource given at construction. onClick may play a scale animation,
 * then passes the tapped view to performAction. performAction's switch then does one of four
 * things: asks the host activity to reload content (refresh, fetchRedirectData, executeAPI),
 * starts another screen with extras copied from the data source, fires a system intent, or sends a
 * toggle request through TwigmeAPI. Many branches also depend on the concrete class of
 * parentActivity, so the same widget can navigate on one screen and do nothing on another. TOGGLE
 * writes back into the shared data source so later taps see the new state, and two private helpers
 * add a calendar long-press time to URLs and prepare shortcut icons.
 */
package me.twig.twigme.listeners;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.google.gson.Gson;
import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Model.PayuHashes;
import com.payu.payuui.Activity.PayUBaseActivity;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.twig.calendar.WeekViewEvent;
import me.twig.twigme.R;
import me.twig.twigme.activities.CreateFormActivity;
import me.twig.twigme.activities.FastScanActivity;
import me.twig.twigme.activities.FastScanAttendanceActivity;
import me.twig.twigme.activities.GetLocationActivity;
import me.twig.twigme.activities.ImageDetailActivity;
import me.twig.twigme.activities.InteractionActivity;
import me.twig.twigme.activities.LTTrackLocationActivity;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.MessageActivity;
import me.twig.twigme.activities.PaymentActivity;
import me.twig.twigme.activities.PermissionManagerActivity;
import me.twig.twigme.activities.ProductAddEditActivity;
import me.twig.twigme.activities.ScanActivity;
import me.twig.twigme.activities.SearchActivity;
import me.twig.twigme.activities.SetGeoFenceLocationActivity;
import me.twig.twigme.activities.ShareMakeShowDownloadQRActivity;
import me.twig.twigme.activities.ShowCardsActivity;
import me.twig.twigme.activities.SubmitFormActivity;
import me.twig.twigme.activities.TableReportActivity;
import me.twig.twigme.activities.WebViewActivity;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.helpers.CustomInformationDialog;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.NativeActionDataModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.DownloadShortcutImageFromURL;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * Each listener is bound to one data source. The fields below are fixed at construction, except
 * saveOffline and cardID, which are public, and the data source itself, which TOGGLE changes in
 * place.
 */
public class ActionsListener implements View.OnClickListener {
    /**
     * Host screen: used as the Intent origin, to start activities with or without a result, and
     * checked with instanceof to choose how each branch behaves.
     */
    Activity parentActivity;
    /**
     * Used to load the tap animation, read string resources, check permissions and show toasts; it
     * is kept apart from parentActivity and may or may not be the same object.
     */
    Context context;
    /**
     * Defaults to true, so the first constructor always animates; the other constructors take it
     * as an argument.
     */
    boolean isAnimate = true;
    /**
     * Describes the action: type, URL, method, payload and the per-type extras read throughout
     * performAction. TOGGLE changes its data, next value and next icon in place, and the shortcut
     * helper reads its payload later.
     */
    InputWidgetDataSource inputWidgetDataSource;
    /**
     * Only the first constructor sets this. When it is non-null, TOGGLE restyles this button
     * rather than the clicked view, so a listener on one view can flip a separate button.
     */
    Button actionButton;
    /**
     * When true and the host is MainActivity, a FETCH records businessTagID through
     * addToRecentTags before the request is made.
     */
    boolean isBusinessStoreInRecentAccessDB = false;
    String businessTagID = "";
    /**
     * Only the INPUT branch forwards this, together with cardID, as extras; every other branch
     * ignores both.
     */
    public boolean saveOffline = false;
    public int cardID = 0;

    /**
     * Builds a listener that animates and has a dedicated button for TOGGLE styling; cardID stays
     * 0, saveOffline stays false and no recent tag is recorded.
     */
    public ActionsListener(Context context, Activity parentActivity,
                           InputWidgetDataSource inputWidgetDataSource, Button actionButton) {
        this.context = context;
        this.parentActivity = parentActivity;
        this.inputWidgetDataSource = inputWidgetDataSource;
        this.actionButton = actionButton;
    }
    /**
     * Leaves actionButton null, so TOGGLE restyles the clicked view itself; when the data source
     * has no icon, that view must be a Button.
     */
    public ActionsListener(Context context, Activity parentActivity,
                           InputWidgetDataSource inputWidgetDataSource, boolean isAnimate) {
        this.context = context;
        this.parentActivity = parentActivity;
        this.inputWidgetDataSource = inputWidgetDataSource;
        this.isAnimate = isAnimate;
    }

    /**
     * For INPUT forms that need to know their card and whether they may be saved offline;
     * actionButton stays null.
     */
    public ActionsListener(Context context, Activity parentActivity,
                           InputWidgetDataSource inputWidgetDataSource, boolean isAnimate,
                           int cardID, boolean saveOffline) {
        this.context = context;
        this.parentActivity = parentActivity;
        this.inputWidgetDataSource = inputWidgetDataSource;
        this.isAnimate = isAnimate;
        this.cardID = cardID;
        this.saveOffline = saveOffline;
    }

    /**
     * For business entries whose FETCH should be added to the recent list; businessTagID is stored
     * as given, even when empty.
     */
    public ActionsListener(Context context, Activity parentActivity,
                           InputWidgetDataSource inputWidgetDataSource, boolean isAnimate,
                           boolean isBusinessStoreInRecentAccessDB, String businessTagID) {
        this.context = context;
        this.parentActivity = parentActivity;
        this.inputWidgetDataSource = inputWidgetDataSource;
        this.isAnimate = isAnimate;
        this.isBusinessStoreInRecentAccessDB = isBusinessStoreInRecentAccessDB;
        this.businessTagID = businessTagID;
    }
    @Override
    public void onClick(View v) {
        // The animation is only started, not awaited: performAction runs at once, so a screen
        // change can begin while the view is still scaling.
        if (isAnimate)
        {
            Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.scale);
            v.startAnimation(myAnim);
        }
        performAction(v);
    }

    /**
     * Dispatches on actionType with a string switch; a type with no case does nothing. Most
     * branches call toUpperCase on method, so method must be non-null for those types.
     * currentbutton is used only by TOGGLE, to restyle the clicked view when no actionButton was
     * given.
     */
    public void performAction(View currentbutton) {
        String type = inputWidgetDataSource.actionType;
        // Closes any custom dialog on the main screen before acting, so a new screen or a reload
        // does not stay hidden behind it.
        if(parentActivity instanceof MainActivity) {
            ((MainActivity) parentActivity).dismissCustomDialog();
        }
        switch (type) {
            case "ON_DEMAND":
                // ON_DEMAND reloads content in the host; on hosts other than MainActivity and
                // ShowCardsActivity it does nothing.
                String onDemandUrl = inputWidgetDataSource.actionUrl;
                String onDemandAction = inputWidgetDataSource.method.toUpperCase();
                if (parentActivity instanceof MainActivity) {
                    // The long-press time is added before the history check, so both the redirect
                    // JSON and the plain refresh carry it.
                    if(inputWidgetDataSource.isLongPressSendDateTime()) {
                        //Attach Calendar time data to URL
                        onDemandUrl = attachCalendarDayViewLongPressDateTimeToUrl(onDemandUrl);
                    }

                    // Requests that must stay out of history go through fetchRedirectData as one
                    // JSON string, e.g.
                    // {"url":"/items","method":"GET","do_not_store_in_history":true}. jsonData is
                    // added only when the widget has a payload. If building the object throws, the
                    // trace is printed and no request is made.
                    if(inputWidgetDataSource.getDoNotStoreInHistory()) {
                        try {
                            JSONObject dataObj = new JSONObject();
                            dataObj.put("url", onDemandUrl);
                            dataObj.put("method", onDemandAction);
                            dataObj.put("do_not_store_in_history", inputWidgetDataSource.getDoNotStoreInHistory());
                            if (inputWidgetDataSource.data != null) {
                                dataObj.put("jsonData", inputWidgetDataSource.data);
                            }
                            ((MainActivity) parentActivity).fetchRedirectData(false, false, dataObj.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if (inputWidgetDataSource.data != null) {
                            ((MainActivity) parentActivity).refresh(onDemandUrl, onDemandAction, inputWidgetDataSource.data, true, false);
                    } else {
                            ((MainActivity) parentActivity).refresh(onDemandUrl, onDemandAction, false, false);
                    }
                } else if (parentActivity instanceof ShowCardsActivity) {
                    // ShowCardsActivity has no history or long-press handling, so only the payload
                    // decides which refresh overload is used.
                    if (inputWidgetDataSource.data != null) {
                            ((ShowCardsActivity) parentActivity).refresh(onDemandUrl, onDemandAction, inputWidgetDataSource.data, false, false);
                    } else {
                            ((ShowCardsActivity) parentActivity).refresh(onDemandUrl, onDemandAction, false, false);
                        }
                }
                break;
            // SET_LOCATION opens the location picker preloaded with the stored point. Only
            // MainActivity starts it, and the result comes back under request code 1000.
            case "SET_LOCATION":
                String locprevData = "";
                // locprevData stays empty when the payload is null or has no locationData, so the
                // picker opens with no preset point.
                try {
                    JSONObject reader = new JSONObject(inputWidgetDataSource.data);
                    locprevData = reader.getString("locationData");
                } catch (Exception e) {
                    Log.i("TwigMe", "JSON syntax error");
                }
                Intent selectLocationIntent = new Intent(parentActivity, GetLocationActivity.class);
                selectLocationIntent.putExtra("location", locprevData);
                // locationData is split at the first comma: "12.97,77.59" gives lat 12.97 and lng
                // 77.59. With no comma, indexOf returns -1, substring(0, -1) throws, and both
                // extras are left out. If only the second number fails to parse, lat is already
                // set and lng is missing.
                try {
                    selectLocationIntent.putExtra("lat", Double.parseDouble(locprevData.substring(0, locprevData.indexOf(","))));
                    selectLocationIntent.putExtra("lng", Double.parseDouble(locprevData.substring(locprevData.indexOf(",") + 1)));
                } catch (Exception e) {
                    Log.i("TwigMe", "Location data has no coordinates");
                }
                selectLocationIntent.putExtra("url", inputWidgetDataSource.actionUrl);
                selectLocationIntent.putExtra("method", inputWidgetDataSource.method);
                if (parentActivity instanceof MainActivity) {
                    parentActivity.startActivityForResult(selectLocationIntent, 1000);
                }
                break;
            // SHARE_LOCATION saves the action's URL, method and payload to private preferences,
            // then asks MainActivity to begin tracking; on other hosts nothing happens.
            case "SHARE_LOCATION":
                //Use MainActivity function to call service
                if (parentActivity instanceof MainActivity) {
                    JSONObject jsondata = new JSONObject();
                    try {
                        jsondata.put("share_location", true);
                        jsondata.put("startUrl", inputWidgetDataSource.getActionUrl());
                        jsondata.put("startMethod", inputWidgetDataSource.getMethod());
                        jsondata.put("data", inputWidgetDataSource.getData());
                        // commit() writes synchronously, so the saved JSON is stored before
                        // canTrackLocation is called; the preference file name and the key are the
                        // same string.
                        SharedPreferences.Editor editor = parentActivity.getSharedPreferences(
                                "SHARE_LOCATION_ACTION_DATA", parentActivity.MODE_PRIVATE).edit();
                        editor.putString("SHARE_LOCATION_ACTION_DATA", jsondata.toString());
                        editor.commit();
                        ((MainActivity) parentActivity).canTrackLocation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // SET_GEOFENCE passes the action and the existing fence data to the fence picker, with
            // the result under request code 927. The intent is built on every host but started
            // only from MainActivity.
            case "SET_GEOFENCE":
                Intent selectGeoFenceLocationIntent = new Intent(parentActivity, SetGeoFenceLocationActivity.class);
                selectGeoFenceLocationIntent.putExtra("url", inputWidgetDataSource.actionUrl);
                selectGeoFenceLocationIntent.putExtra("method", inputWidgetDataSource.method);
                selectGeoFenceLocationIntent.putExtra("data", inputWidgetDataSource.data);
                selectGeoFenceLocationIntent.putExtra("fenceData", inputWidgetDataSource.getGeoFenceData());
                if (parentActivity instanceof MainActivity) {
                    parentActivity.startActivityForResult(selectGeoFenceLocationIntent, 927);
                }
                break;
            // PLOT_LOCATION_LINE hands the raw payload to the tracking screen with isShowOnlyLine
            // set. It starts from any host, and a failure to start is only logged.
            case "PLOT_LOCATION_LINE":
                try {
                    Intent plotGeoFenceLineIntent = new Intent(parentActivity, LTTrackLocationActivity.class);
                    plotGeoFenceLineIntent.putExtra("data", inputWidgetDataSource.getData());
                    plotGeoFenceLineIntent.putExtra("isShowOnlyLine", true);
                    parentActivity.startActivity(plotGeoFenceLineIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // HTML_CHARTS uses the payload string itself as the page URL for the web view, titled
            // with the widget title.
            case "HTML_CHARTS":
                try {
                    Intent webViewIntent = new Intent(parentActivity, WebViewActivity.class);
                    webViewIntent.putExtra("url", inputWidgetDataSource.getData());
                    webViewIntent.putExtra("title", inputWidgetDataSource.getTitle());
                    parentActivity.startActivity(webViewIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // GET_DIRECTIONS builds a navigation URI from the locationData text and restricts the
            // intent to one maps package with setPackage, so no app chooser appears. It runs only
            // from MainActivity.
            case "GET_DIRECTIONS":
                String locationdata = null;
                try {
                    JSONObject reader = new JSONObject(inputWidgetDataSource.data);
                    locationdata = reader.getString("locationData");
                } catch (Exception e) {
                    Log.i("TwigMe", "JSON syntax error");
                }
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + locationdata);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (parentActivity instanceof MainActivity) {
                    parentActivity.startActivity(mapIntent);
                }
                break;
            // MESSAGE makes sure a local contact and chat room exist for the sender and recipient
            // pair, then opens the conversation by contact ID.
            case "MESSAGE":
                String emailto = null;
                String nameto = null;
                try {
                    JSONObject reader = new JSONObject(inputWidgetDataSource.data);
                    emailto = reader.getString("emailto");
                    nameto = reader.getString("nameto");
                } catch (Exception e) {
                    Log.i("TwigMe", "JSON syntax error");
                }

                // The sender is the stored user name. It is logged only when present, then used as
                // one half of the contact lookup key.
                String emailfrom = StoredData.get(context, "uname");
                if (emailfrom != null) {
                    Log.d("TwigMe", "User email is " + emailfrom);
                }
                // The code treats -1 from get_contact_id as "no contact yet". After inserting, the
                // ID is read again through the same lookup; createEntryContact's return value is
                // used only for logging.
                long contactId = -1;
                MessageDatabaseHelper mDbHelper = new MessageDatabaseHelper(parentActivity);
                mDbHelper.open();

                contactId = mDbHelper.get_contact_id(emailfrom, emailto);
                if (contactId == -1) {
                    long entryid = mDbHelper.createEntryContact(emailfrom, nameto, null, emailto, null);
                    contactId = mDbHelper.get_contact_id(emailfrom, emailto);
                    Log.d("TwigMe", " Entry done in contact table -" + entryid + "  , " + contactId);
                    // The chat room gets a creation stamp in the device locale using the 12-hour
                    // pattern yyyy/MM/dd hh:mm a, so a time of 14:05 is written as 02:05 PM.
                    Date now = new Date();
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.getDefault());
                    String strDate = sdfDate.format(now);
                    entryid = mDbHelper.createChatroomEntry(nameto, strDate);
                    Log.d("TwigMe", " Entry done in chat room table -" + entryid);
                }
                // The database is closed before the activity starts. MessageActivity receives only
                // the ID, under the key "Contact ID", and that includes the case where the ID is
                // still -1.
                mDbHelper.close();
                Intent messages = new Intent(parentActivity, MessageActivity.class);
                messages.putExtra("Contact ID", contactId);
                if (parentActivity instanceof MainActivity) {
                    parentActivity.startActivity(messages);
                }
                break;

            // PAYUBIZ builds the payment SDK's parameter and hash objects from getPayData(). It
            // collects one message for each missing required field and opens the SDK screen only
            // when none are missing.
            case "PAYUBIZ":
                try {
                    JSONObject jsondata = new JSONObject(inputWidgetDataSource.getPayData());
                    PaymentParams mPaymentParams = new PaymentParams();
                    ArrayList<String> errors = new ArrayList<>();
                    PayuHashes mPayuHashes = new PayuHashes();

                    // has() is checked first because org.json's getString throws for an absent
                    // key; an empty value is treated the same as an absent one.
                    if (!jsondata.has("key") || jsondata.getString("key") == null || jsondata.getString("key").length() <= 0) {
                        errors.add(context.getString(R.string.payment_invalid_key));
                    } else {
                        mPaymentParams.setKey(jsondata.getString("key"));
                    }

                    if (!jsondata.has("txnid") || jsondata.getString("txnid") == null || jsondata.getString("txnid").length() <= 0) {
                        errors.add(context.getString(R.string.invalid_transaction_id));
                    } else {
                        mPaymentParams.setTxnId(jsondata.getString("txnid"));
                    }

                    if (!jsondata.has("hash") || jsondata.getString("hash") == null || jsondata.getString("hash").length() <= 0) {
                        errors.add(context.getString(R.string.invalid_hash));
                    } else {
                        // The same hash goes into both the payment parameters and the hash holder.
                        mPaymentParams.setHash(jsondata.getString("hash"));
                        mPayuHashes.setPaymentHash(jsondata.getString("hash"));
                    }

                    if (!jsondata.has("amount") || jsondata.getString("amount") == null || jsondata.getString("amount").length() <= 0) {
                        errors.add(context.getString(R.string.invalid_amt));
                    } else {
                        mPaymentParams.setAmount(jsondata.getString("amount"));
                    }

                    if (!jsondata.has("productinfo") || jsondata.getString("productinfo") == null || jsondata.getString("productinfo").length() <= 0) {
                        errors.add(context.getString(R.string.invalid_product_info));
                    } else {
                        mPaymentParams.setProductInfo(jsondata.getString("productinfo"));
                    }

                    if (!jsondata.has("firstname") || jsondata.getString("firstname") == null || jsondata.getString("firstname").length() <= 0) {
                        errors.add(context.getString(R.string.invalid_name));
                    } else {
                        mPaymentParams.setFirstName(jsondata.getString("firstname"));
                    }

                    if (!jsondata.has("email") || jsondata.getString("email") == null || jsondata.getString("email").length() <= 0) {
                        errors.add(context.getString(R.string.invalid_email));
                    } else {
                        mPaymentParams.setEmail(jsondata.getString("email"));
                    }
                    // The five user-defined fields are optional: an absent one is set to an empty
                    // string, so each of the five is set on the parameters whether present or not.
                    if (!jsondata.has("udf1") || jsondata.getString("udf1") == null) {
                        mPaymentParams.setUdf1("");
                    }else{
                        mPaymentParams.setUdf1(jsondata.getString("udf1"));
                    }
                    if (!jsondata.has("udf2") || jsondata.getString("udf2") == null) {
                        mPaymentParams.setUdf2("");
                    }else{
                        mPaymentParams.setUdf2(jsondata.getString("udf2"));
                    }
                    if (!jsondata.has("udf3") || jsondata.getString("udf3") == null) {
                        mPaymentParams.setUdf3("");
                    }else{
                        mPaymentParams.setUdf3(jsondata.getString("udf3"));
                    }
                    if (!jsondata.has("udf4") || jsondata.getString("udf4") == null) {
                        mPaymentParams.setUdf4("");
                    }else{
                        mPaymentParams.setUdf4(jsondata.getString("udf4"));
                    }
                    if (!jsondata.has("udf5") || jsondata.getString("udf5") == null) {
                        mPaymentParams.setUdf5("");
                    }else{
                        mPaymentParams.setUdf5(jsondata.getString("udf5"));
                    }
                    // surl must be present, but a JSON null is allowed: org.json reads it back as
                    // the text "null", and the next check replaces that text with a fixed default
                    // success page.
                    if (!jsondata.has("surl") || jsondata.getString("surl") == null) {
                        errors.add(context.getString(R.string.invalid_url));
                    } else {
                        if(!jsondata.getString("surl").equalsIgnoreCase("null")){
                            mPaymentParams.setSurl(jsondata.getString("surl"));
                        }else{
                            mPaymentParams.setSurl("https://payu.herokuapp.com/success");
                        }
                    }

                    // Same rule as surl, with a fixed failure page as the default.
                    if (!jsondata.has("furl") || jsondata.getString("furl") == null) {
                        errors.add(context.getString(R.string.invalid_url));
                    } else {
                        if(!jsondata.getString("furl").equalsIgnoreCase("null")){
                            mPaymentParams.setFurl(jsondata.getString("furl"));
                        }else{
                            mPaymentParams.setFurl("https://payu.herokuapp.com/failure");
                        }
                    }

                    // Both SDK hashes are required. A missing one adds the same invalid-hash
                    // message as the payment hash, so the toast can show that text more than once.
                    if (!jsondata.has("vas_for_mobile_sdk_hash") || jsondata.getString("vas_for_mobile_sdk_hash") == null || jsondata.getString("vas_for_mobile_sdk_hash").length() <= 0) {
                        errors.add(context.getString(R.string.invalid_hash));
                    } else {
                        mPayuHashes.setVasForMobileSdkHash(jsondata.getString("vas_for_mobile_sdk_hash"));
                    }

                    if (!jsondata.has("payment_related_details_for_mobile_sdk") || jsondata.getString("payment_related_details_for_mobile_sdk") == null || jsondata.getString("payment_related_details_for_mobile_sdk").length() <= 0) {
                        errors.add(context.getString(R.string.invalid_hash));
                    } else {
                        mPayuHashes.setPaymentRelatedDetailsForMobileSdkHash(jsondata.getString("payment_related_details_for_mobile_sdk"));
                    }

                    // errors.toString() joins the messages in list form: a missing txnid plus an
                    // empty email shows "[<txn message>, <email message>]". The break leaves the
                    // whole switch and skips the SDK launch.
                    if(errors.size() > 0){
                        Utils.showToast(context,errors.toString());
                        break;
                    }else{
                        // Phone and last name are optional and are read only after validation
                        // passes. A last name whose text is "null" is skipped, while phone is
                        // copied as read.
                        if(jsondata.has("phone") && jsondata.getString("phone") != null){
                            mPaymentParams.setPhone(jsondata.getString("phone"));
                        }
                        if(jsondata.has("lastName") && jsondata.getString("lastName") != null){
                            if(!jsondata.getString("lastName").equalsIgnoreCase("null")){
                                mPaymentParams.setLastName(jsondata.getString("lastName"));
                            }
                        }
                        // Every payment gets the fixed credentials text "default".
                        mPaymentParams.setUserCredentials("default");
                    }

                    // The config's environment is set to 0; the config is passed to the SDK
                    // activity along with the parameters and hashes.
                    PayuConfig payuConfig = new PayuConfig();
                    payuConfig.setEnvironment(0);

                    Intent intent = new Intent(parentActivity, PayUBaseActivity.class);
                    // The target action fields are added as extras next to the payment objects;
                    // the result comes back under request code 930.
                    intent.putExtra("targetActionUrl", inputWidgetDataSource.getTargetActionUrl());
                    intent.putExtra("targetMethod", inputWidgetDataSource.getTargetMethod());
                    intent.putExtra("targetJsondata", inputWidgetDataSource.getTargetJsondata());
                    intent.putExtra("payuConfig", payuConfig);
                    intent.putExtra("payment_params", mPaymentParams);
                    intent.putExtra("payu_hashes", mPayuHashes);

                    parentActivity.startActivityForResult(intent, 930);
                }catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while building the payment, such as unparsable pay data,
                    // prints the trace and calls Utils.showToast with null instead of a message.
                    Utils.showToast(context, null);
                }
                break;

            // CLOSE_POPUP acts only inside InteractionActivity.
            case "CLOSE_POPUP":
                if(parentActivity instanceof InteractionActivity){
                    ((InteractionActivity)parentActivity).closeCustomPopup();
                }
                break;
            // FETCH is the main content-loading action, and its handling depends on the host.
            // InteractionActivity runs the call itself, MainActivity adds URL parameters and picks
            // among several refresh forms, and ShowCardsActivity just refreshes.
            case "FETCH":
                String actionUrl = inputWidgetDataSource.actionUrl;
                String actionMethod = inputWidgetDataSource.method.toUpperCase();
                if (parentActivity instanceof InteractionActivity) {
                    // The action type string is passed as the last argument to executeAPI; a null
                    // payload is passed as null.
                    if (inputWidgetDataSource.data != null) {
                            ((InteractionActivity) parentActivity).executeAPI(actionUrl,
                                    actionMethod, inputWidgetDataSource.data, type);
                    } else {
                            ((InteractionActivity) parentActivity).executeAPI(actionUrl,
                                    actionMethod, null, type);
                    }
                } else if (parentActivity instanceof MainActivity) {
                    // Order matters: the long-press time is appended first and the day-view filter
                    // second, so "/events" can become "/events?longPressDateTime=…&filter=…". Each
                    // step picks ? or & by checking whether the URL already has query parameters.
                    if(inputWidgetDataSource.isLongPressSendDateTime()) {
                        //Attach Calendar time data to URL
                        actionUrl = attachCalendarDayViewLongPressDateTimeToUrl(actionUrl);
                    }
                    // The tag is recorded before the request is sent, whether or not the fetch
                    // later succeeds.
                    if(isBusinessStoreInRecentAccessDB) {
                        ((MainActivity) parentActivity).addToRecentTags(businessTagID);
                    }

                    // With show-in-day-view set and a CalendarFragment on screen, the displayed
                    // date and interval are sent as a filter JSON. Calendar months are 0-based, so
                    // January gives MONTH 0 and is sent as "month":1. The JSON is URL-encoded in
                    // UTF-8, which percent-escapes its braces and quotes. If another fragment is
                    // showing, the URL is left unchanged.
                    if(inputWidgetDataSource.isShowInDayView()) {
                        try {
                            Fragment currentFragment = ((MainActivity) parentActivity).getCurrentFragment();
                            if (currentFragment instanceof CalendarFragment) {
                                Date currentDate = ((CalendarFragment) currentFragment).getCurrentDate();
                                Calendar currentCal = Calendar.getInstance();
                                currentCal.setTime(currentDate);

                                JSONObject jsondata = new JSONObject();
                                jsondata.put("year", currentCal.get(Calendar.YEAR));
                                jsondata.put("month", currentCal.get(Calendar.MONTH) + 1);
                                jsondata.put("day", currentCal.get(Calendar.DAY_OF_MONTH));
                                jsondata.put("interval", ((CalendarFragment) currentFragment).getInterval());
                                if (Uri.parse(actionUrl).getQueryParameterNames().size() == 0) {
                                    actionUrl = actionUrl.concat("?filter=").concat(URLEncoder.encode(jsondata.toString(), "UTF-8"));
                                } else {
                                    actionUrl = actionUrl.concat("&filter=").concat(URLEncoder.encode(jsondata.toString(), "UTF-8"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // As in ON_DEMAND, requests that must stay out of history skip refresh and go
                    // to fetchRedirectData, using the URL with the parameters added above.
                    if(inputWidgetDataSource.getDoNotStoreInHistory()) {
                        try {
                            JSONObject dataObj = new JSONObject();
                            dataObj.put("url", actionUrl);
                            dataObj.put("method", actionMethod);
                            dataObj.put("do_not_store_in_history", inputWidgetDataSource.getDoNotStoreInHistory());
                            if (inputWidgetDataSource.data != null) {
                                dataObj.put("jsonData", inputWidgetDataSource.data);
                            }
                            ((MainActivity) parentActivity).fetchRedirectData(false, false, dataObj.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // With sendTimeZone set, refresh receives an extra JSON argument,
                        // {"sendTimeZone":true}. isFetchOnSamePage sets the first boolean (true
                        // for the same page, false otherwise), and a null payload is passed
                        // explicitly as null.
                        if (inputWidgetDataSource.getSendTimeZone()) {
                            try {
                                JSONObject dataObj = new JSONObject();
                                dataObj.put("sendTimeZone", true);
                                if(inputWidgetDataSource.isFetchOnSamePage()) {
                                    if (inputWidgetDataSource.data != null) {
                                        ((MainActivity) parentActivity).refresh(actionUrl, actionMethod, inputWidgetDataSource.data,
                                                dataObj.toString(), true, false);
                                    } else {
                                        ((MainActivity) parentActivity).refresh(actionUrl, actionMethod, null,
                                                dataObj.toString(), true, false);
                                    }
                                } else {
                                    if (inputWidgetDataSource.data != null) {
                                        ((MainActivity) parentActivity).refresh(actionUrl, actionMethod, inputWidgetDataSource.data,
                                                dataObj.toString(), false, false);
                                    } else {
                                        ((MainActivity) parentActivity).refresh(actionUrl, actionMethod, null,
                                                dataObj.toString(), false, false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Without the time-zone flag the same two choices apply, using the
                            // refresh overloads with no extra JSON and, when data is null, no
                            // payload argument at all.
                            if(inputWidgetDataSource.isFetchOnSamePage()) {
                            if (inputWidgetDataSource.data != null) {
                                ((MainActivity) parentActivity).refresh(actionUrl, actionMethod, inputWidgetDataSource.data, true, false);
                            } else {
                                ((MainActivity) parentActivity).refresh(actionUrl, actionMethod, true, false);
                            }
                            } else {
                                if (inputWidgetDataSource.data != null) {
                                    ((MainActivity) parentActivity).refresh(actionUrl, actionMethod, inputWidgetDataSource.data, false, false);
                                } else {
                                    ((MainActivity) parentActivity).refresh(actionUrl, actionMethod, false, false);
                                }
                            }
                        }
                    }
                } else if (parentActivity instanceof ShowCardsActivity) {
                    // ShowCardsActivity skips the long-press, recent-tag, day-view filter and
                    // history handling.
                    if (inputWidgetDataSource.data != null) {
                        ((ShowCardsActivity) parentActivity).refresh(actionUrl, actionMethod, inputWidgetDataSource.data, false, false);
                    } else {
                        ((ShowCardsActivity) parentActivity).refresh(actionUrl, actionMethod, false, false);
                    }
                }
                break;
            // CUSTOMIZE_CARDS reloads like ON_DEMAND, but always passes false as the first flag
            // and never checks the history or long-press options.
            case "CUSTOMIZE_CARDS":
                String customizeUrl = inputWidgetDataSource.actionUrl;
                String customizeAction = inputWidgetDataSource.method.toUpperCase();
                if (parentActivity instanceof MainActivity) {
                    if (inputWidgetDataSource.data != null) {
                        ((MainActivity) parentActivity).refresh(customizeUrl, customizeAction, inputWidgetDataSource.data,false, false);
                    } else {
                        ((MainActivity) parentActivity).refresh(customizeUrl, customizeAction, false, false);
                    }
                } else if (parentActivity instanceof ShowCardsActivity) {
                    if (inputWidgetDataSource.data != null) {
                        ((ShowCardsActivity) parentActivity).refresh(customizeUrl, customizeAction, inputWidgetDataSource.data, false, false);
                    } else {
                        ((ShowCardsActivity) parentActivity).refresh(customizeUrl, customizeAction, false, false);
                    }
                }
                break;
            // ADD_PRODUCT and EDIT_PRODUCT build the same intent to the product editor and share
            // request code 924; nothing happens when the payload is null. The transition override
            // must come right after the start call to apply to that launch.
            case "ADD_PRODUCT":
                if (inputWidgetDataSource.data != null) {
                    Intent productAdd = new Intent(parentActivity, ProductAddEditActivity.class);
                    productAdd.putExtra("PRODUCT_WIDGETS", inputWidgetDataSource.data);
                    if (parentActivity instanceof MainActivity) {
                        productAdd.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    }
                    parentActivity.startActivityForResult(productAdd, 924);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                break;
            case "EDIT_PRODUCT":
                if (inputWidgetDataSource.data != null) {
                    Intent productEdit = new Intent(parentActivity, ProductAddEditActivity.class);
                    productEdit.putExtra("PRODUCT_WIDGETS", inputWidgetDataSource.data);
                    if (parentActivity instanceof MainActivity) {
                        productEdit.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    }
                    parentActivity.startActivityForResult(productEdit, 924);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                break;
            case "SEARCH":
                if (inputWidgetDataSource.getSearchData() != null) {
                    Intent searchIntent = new Intent(parentActivity, SearchActivity.class);
                    Gson gson = new Gson();//create a new instance of gson
                    // The search data object is serialized with Gson so it can travel as a single
                    // string extra.
                    String jsonSearchData = gson.toJson(inputWidgetDataSource.getSearchData());
                    searchIntent.putExtra("SEARCH_DATA", jsonSearchData);
                    if (parentActivity instanceof MainActivity) {
                        searchIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    }
                    parentActivity.startActivity(searchIntent);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                break;
            // The help dialog dims the screen behind it to 75%. dimAmount only takes effect
            // because FLAG_DIM_BEHIND is added, and setCancelable(true) lets the back key dismiss
            // the dialog.
            case "HELP_INFORMATION":
                final CustomInformationDialog customInformationDialog = new CustomInformationDialog(parentActivity, inputWidgetDataSource.getHelpInformation());
                customInformationDialog.setCancelable(true);
                WindowManager.LayoutParams params = customInformationDialog.getWindow().getAttributes();
                params.dimAmount = 0.75f;
                customInformationDialog.getWindow().setAttributes(params);
                customInformationDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                customInformationDialog.show();
                break;
            case "SHOW_TABLE":
                try {
                    Intent showTableIntent = new Intent(parentActivity, TableReportActivity.class);
                    // The table payload goes through Utils.gzip before it is placed in the intent;
                    // if that throws, the trace is printed and nothing is started.
                    showTableIntent.putExtra("TABLE", Utils.gzip(inputWidgetDataSource.getData()));
                    if(parentActivity instanceof MainActivity) {
                        showTableIntent.putExtra("userContext",((MainActivity)parentActivity).getCurrentSelectedContextData());
                    }
                    parentActivity.startActivityForResult(showTableIntent, 909);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            // INPUT opens the form screen only when the data source has at least one input. The
            // whole data source, not just its payload, is serialized with Gson, gzipped and sent
            // along with saveOffline and cardID. Only the four listed hosts start it, under
            // request code 909.
            case "INPUT":
                try {
                    if ((inputWidgetDataSource.inputs != null) && (inputWidgetDataSource.inputs.length > 0)) {
                        Intent display = new Intent(parentActivity, InteractionActivity.class);
                        Gson gson = new Gson();//create a new instance of gson
                        String jsonInputWidget = gson.toJson(inputWidgetDataSource);
                        display.putExtra("INPUT_WIDGETS", Utils.gzip(jsonInputWidget));
                        display.putExtra("saveOffline", saveOffline);
                        display.putExtra("cardID", cardID);
                        if(parentActivity instanceof MainActivity){
                            display.putExtra("CONTEXT_DATA_Usertagid",((MainActivity)parentActivity).getCurrentSelectedContextData());
                        }
                        if((parentActivity instanceof MainActivity) || (parentActivity instanceof ShowCardsActivity) ||
                                (parentActivity instanceof ScanActivity) || (parentActivity instanceof ImageDetailActivity)) {
                            parentActivity.startActivityForResult(display, 909);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            // INPUT_FETCH differs from INPUT in three ways: it sends no saveOffline or cardID
            // extras, ImageDetailActivity is not an allowed host, and the result comes back under
            // request code 910.
            case "INPUT_FETCH":
                try {
                    if ((inputWidgetDataSource.inputs != null) && (inputWidgetDataSource.inputs.length > 0)) {
                        Intent display = new Intent(parentActivity, InteractionActivity.class);
                        Gson gson = new Gson();//create a new instance of gson
                        String jsonInputWidget = gson.toJson(inputWidgetDataSource);
                        display.putExtra("INPUT_WIDGETS", Utils.gzip(jsonInputWidget));
                        if(parentActivity instanceof MainActivity){
                            display.putExtra("CONTEXT_DATA_Usertagid",((MainActivity)parentActivity).getCurrentSelectedContextData());
                        }
                        if((parentActivity instanceof MainActivity) || (parentActivity instanceof ShowCardsActivity) ||
                                (parentActivity instanceof ScanActivity)) {
                            parentActivity.startActivityForResult(display, 910);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            // NATIVE maps actionNative to a system or in-app screen, and runs only on the four
            // listed hosts. Any payload is first parsed into NativeActionDataModel; branches that
            // need it skip silently when it is null.
            case "NATIVE":
                if ((parentActivity instanceof MainActivity) || (parentActivity instanceof ShowCardsActivity) ||
                        (parentActivity instanceof ScanActivity) || (parentActivity instanceof ImageDetailActivity)) {
                    Intent EXTERNAL_APP = new Intent();
                    String nativeAppAction = inputWidgetDataSource.actionNative;
                    EXTERNAL_APP.setAction(nativeAppAction);
                    NativeActionDataModel dataObj = null;
                    if(inputWidgetDataSource.data != null) {
                        Gson gson = new Gson();
                        dataObj = gson.fromJson(inputWidgetDataSource.data, NativeActionDataModel.class);
                    }
                    // Cases match the exact action string; the last four match literal strings
                    // rather than Intent constants.
                    switch (inputWidgetDataSource.actionNative) {
                        // Opens the dialer with the number filled in from the model's telephone
                        // field.
                        case Intent.ACTION_DIAL:
                            if (dataObj != null) {
                                Intent callintent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dataObj.telephone));
                                parentActivity.startActivity(callintent);
                            }
                            break;
                        // Although this case matches ACTION_SENDTO, it sends ACTION_VIEW with an
                        // sms: URI and puts the text in the sms_body extra.
                        case Intent.ACTION_SENDTO:
                            if (dataObj != null) {
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.setData(Uri.parse("sms:" + dataObj.telephone));
                                smsIntent.putExtra("sms_body", dataObj.shareText);
                                parentActivity.startActivity(smsIntent);
                            }
                            break;
                        case Intent.ACTION_INSERT: {
                            // Adds the event to the device calendar
                            WeekViewEvent event = new Gson().fromJson(inputWidgetDataSource.data, WeekViewEvent.class);
                            if (event != null) {
                                try {
                                    String startDateTime = Utils.convertDateTimeLocal(event.getStartDateTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                                    String endDateTime = Utils.convertDateTimeLocal(event.getEndDateTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                                    Calendar beginCal = Calendar.getInstance();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                    beginCal.setTime(sdf.parse(startDateTime));
                                    Calendar endCal = Calendar.getInstance();
                                    endCal.setTime(sdf.parse(endDateTime));
                                    Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
                                    calendarIntent.setData(CalendarContract.Events.CONTENT_URI);
                                    calendarIntent.putExtra("beginTime", beginCal.getTimeInMillis());
                                    calendarIntent.putExtra("endTime", endCal.getTimeInMillis());
                                    calendarIntent.putExtra("title", event.getTitle());
                                    if (event.getDescription() != null) {
                                        calendarIntent.putExtra("description", event.getDescription());
                                    }
                                    if (event.getLocation() != null) {
                                        calendarIntent.putExtra("eventLocation", event.getLocation());
                                    }
                                    // allDay is set only for the exact text "YES"; "yes" in lower
                                    // case leaves the event timed.
                                    if (event.getAllDayStr().equals("YES")) {
                                        calendarIntent.putExtra("allDay", true);
                                    }
                                    parentActivity.startActivity(calendarIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        // Sharing goes through the app's own share screen: shareText is passed as
                        // the url extra and name as the file name. A null payload shows an
                        // "Invalid data" toast instead.
                        case Intent.ACTION_SEND:
                            if (dataObj != null) {
                                Intent shareIntent = new Intent(parentActivity, ShareMakeShowDownloadQRActivity.class);
                                shareIntent.putExtra("url", dataObj.shareText);
                                shareIntent.putExtra("file_name", dataObj.name);
                                shareIntent.putExtra("intentName", nativeAppAction);
                                parentActivity.startActivity(shareIntent);
                            } else {
                                Utils.showToast(context, "Invalid data");
                            }
                            break;
                        // The rfc822 type limits the chooser to mail apps. emailIds is passed as
                        // the recipients, and subject and body are passed as given; with no mail
                        // app, a toast says none is installed.
                        case "android.intent.action.EMAIL":
                            if (dataObj != null) {
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("message/rfc822");
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, dataObj.emailIds);
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, dataObj.emailSubject);
                                emailIntent.putExtra(Intent.EXTRA_TEXT, dataObj.emailBody);
                                try {
                                    parentActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                } catch (android.content.ActivityNotFoundException ex) {
                                    Utils.showToast(parentActivity, context.getResources().getString(R.string.emailClientNotInstalled));
                                }
                            }
                            break;
                        // With a non-empty image URL, the shortcut is handled by
                        // checkAndApplyShortcutImage. Otherwise a shortcut to MainActivity,
                        // carrying url, method and jsondata as extras, is broadcast at once with
                        // the app icon.
                        case Intent.ACTION_CREATE_SHORTCUT:
                            if (dataObj != null) {
                                if ((dataObj.imgurl != null) && (!dataObj.imgurl.equals(""))) {
                                    checkAndApplyShortcutImage(dataObj.imgurl);
                                } else {
                                    Intent shortcutIntent = new Intent(parentActivity, MainActivity.class);
                                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                                    shortcutIntent.putExtra("url", dataObj.url);
                                    shortcutIntent.putExtra("method", dataObj.method);
                                    shortcutIntent.putExtra("jsondata", dataObj.jsondata);
                                    Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(parentActivity, R.mipmap.ic_launcher);
                                    Intent intent = new Intent();
                                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, dataObj.name);
                                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                                    // The broadcast uses the launcher's install-shortcut action,
                                    // and the toast is shown right after sending, with no
                                    // confirmation that any launcher accepted it.
                                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                    //Broadcast the intent
                                    parentActivity.sendBroadcast(intent);
                                    Utils.showToast(parentActivity, "Shortcut created.");
                                }
                            }
                            break;
                       // EXTERNAL_APP already has its action set from actionNative, here
                       // ACTION_INSERT_OR_EDIT, so only the contact type and fields are added; the
                       // phone is tagged as mobile and the email as work.
                       case Intent.ACTION_INSERT_OR_EDIT:
                            if (dataObj != null) {
                                 // Creates a new Intent to insert a contact
                                    EXTERNAL_APP.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                    EXTERNAL_APP.putExtra(ContactsContract.Intents.Insert.NAME, dataObj.name);
                                    EXTERNAL_APP.putExtra(ContactsContract.Intents.Insert.PHONE, dataObj.telephone);
                                    EXTERNAL_APP.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                    EXTERNAL_APP.putExtra(ContactsContract.Intents.Insert.EMAIL, dataObj.email);
                                    EXTERNAL_APP.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                                parentActivity.startActivity(EXTERNAL_APP);
                            }
                            break;
                        // Downloads start through the permission screen, which asks for storage
                        // read and write. url and fileName are passed along, and the result comes
                        // back under request code 205.
                        case "android.intent.action.DOWNLOAD":
                            if (dataObj != null) {
                                Intent downloadIntent = new Intent(parentActivity, PermissionManagerActivity.class);
                                downloadIntent.putExtra("permissionNames", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE});
                                downloadIntent.putExtra("message", context.getResources().getString(R.string.writeToStorageAccessRequired));
                                downloadIntent.putExtra("url", dataObj.url);
                                downloadIntent.putExtra("fileName", dataObj.filename);
                                parentActivity.startActivityForResult(downloadIntent, 205);
                            }
                            break;
                        // Tries the wireless display settings first; on success, break leaves the
                        // switch at once. If that intent cannot start, it falls back to the cast
                        // settings screen, and if that fails too, a toast says casting is not
                        // supported.
                        case "android.intent.action.CAST":
                            try {
                                parentActivity.startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS"));
                                break;
                            } catch (ActivityNotFoundException anf) {
                                anf.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Fall back to the cast settings screen
                            try {
                                parentActivity.startActivity(new Intent("android.settings.CAST_SETTINGS"));
                                break;
                            } catch (Exception e) {
                                Utils.showToast(context, context.getResources().getString(R.string.castScreenNotSupported));
                            }
                        break;
                        // Acts as if the user pressed back on the host screen.
                        case "android.intent.action.BACK":
                            parentActivity.onBackPressed();
                            break;
                        default:
                            break;
                    }
                }
                break;
            // TOGGLE flips a boolean held in the payload, updates the button's look at once, then
            // sends the new value. On failure, the payload and the look are put back.
            case "TOGGLE":
                boolean oldval = false;
                // The payload as it was before this tap; the failure callback restores it.
                final String dataBeforeTap = inputWidgetDataSource.data;
                JSONObject jsondata = new JSONObject();
                Log.i("TwigMe", "JSON DATA" + inputWidgetDataSource.data);
                try {
                    // When isToggleSendOnlyData() is true, the request body is the whole parsed
                    // payload with currentvalue inverted; otherwise it holds only the currentvalue
                    // key. Example: data {"currentvalue":false,"id":5} sends
                    // {"currentvalue":true,"id":5} with the flag and {"currentvalue":true} without
                    // it; either way, data becomes {"currentvalue":true,"id":5}. If the payload is
                    // not JSON, oldval stays false and the body is {}.
                    if(inputWidgetDataSource.isToggleSendOnlyData()) {
                        JSONObject reader = new JSONObject(inputWidgetDataSource.data);
                        jsondata = reader;
                    }
                    JSONObject reader = new JSONObject(inputWidgetDataSource.data);
                    oldval = reader.getBoolean("currentvalue");
                    jsondata.put("currentvalue", !oldval);
                    // The data holds the value the button now shows, so the next tap sends the other.
                    inputWidgetDataSource.data = reader.put("currentvalue", !oldval).toString();
                } catch (Exception e) {
                    Log.i("TwigMe", "JSON syntax error");
                }

                // nextValue is set to the inverse of the old value before the request; the success
                // callback inverts it once more.
                inputWidgetDataSource.setNextValue(!oldval);
                // The view to restyle is actionButton when one was given, otherwise the clicked
                // view.
                View toggleButton = null;
                if (actionButton == null) {
                    toggleButton = currentbutton;
                } else {
                    toggleButton = actionButton;
                }
                // With an icon, the background is set to nextIcon, looked up by name among the
                // mipmap resources, and nextIcon then switches to the other of icon and
                // toggleIcon. Example: icon "on", toggleIcon "off", nextIcon "off" shows "off" and
                // leaves nextIcon as "on". A name that is not found gives 0 and changes nothing.
                if (inputWidgetDataSource.icon != null) {
                    int resId = parentActivity.getResources().getIdentifier(inputWidgetDataSource.nextIcon, "mipmap", parentActivity.getPackageName());
                    if (resId != 0) {
                        toggleButton.setBackground(ContextCompat.getDrawable(context, resId));
                        if (inputWidgetDataSource.nextIcon.equals(inputWidgetDataSource.icon)) {
                            inputWidgetDataSource.setNextIcon(inputWidgetDataSource.toggleIcon);
                        } else {
                            inputWidgetDataSource.setNextIcon(inputWidgetDataSource.icon);
                        }
                    }
                } else {
                    // Without an icon the view is cast to Button, so a non-Button view must not
                    // reach this path.
                    Button toggleTextButton = (Button) toggleButton;
                    // Any text other than toggleTitle, including the initial title, switches to
                    // toggleTitle; toggleTitle switches back to title.
                    if (toggleTextButton.getText().equals(inputWidgetDataSource.toggleTitle)) {
                        toggleTextButton.setText(inputWidgetDataSource.title);
                    } else {
                        toggleTextButton.setText(inputWidgetDataSource.toggleTitle);
                    }
                }
                // The request uses the action's URL and method with the body built above. The UI
                // is already updated, so the callbacks only adjust nextValue or undo the change.
                TwigmeAPI.fetch(parentActivity, inputWidgetDataSource.actionUrl, inputWidgetDataSource.method, jsondata.toString(),
                        true, new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult result) {
                                inputWidgetDataSource.setNextValue(!inputWidgetDataSource.getNextValue());
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult result) {
                                Utils.showToast(parentActivity, result.getFailureMessage() + "");
                                inputWidgetDataSource.setNextValue(inputWidgetDataSource.getNextValue());
                                inputWidgetDataSource.data = dataBeforeTap;
                                android.util.Log.i("TwigMe", result.getFailureMessage() + "");

                                View toggleButton = null;
                                if (actionButton == null) {
                                    toggleButton = currentbutton;
                                } else {
                                    toggleButton = actionButton;
                                }
                                if (inputWidgetDataSource.icon != null) {
                                    int resId = parentActivity.getResources().getIdentifier(inputWidgetDataSource.nextIcon, "mipmap", parentActivity.getPackageName());
                                    if (resId != 0) {
                                        toggleButton.setBackground(ContextCompat.getDrawable(context, resId));
                                        if (inputWidgetDataSource.nextIcon.equals(inputWidgetDataSource.icon)) {
                                            inputWidgetDataSource.setNextIcon(inputWidgetDataSource.toggleIcon);
                                        } else {
                                            inputWidgetDataSource.setNextIcon(inputWidgetDataSource.icon);
                                        }
                                    }
                                } else {
                                    Button toggleTextButton = (Button) toggleButton;
                                    if (toggleTextButton.getText().equals(inputWidgetDataSource.toggleTitle)) {
                                        toggleTextButton.setText(inputWidgetDataSource.title);
                                    } else {
                                        toggleTextButton.setText(inputWidgetDataSource.toggleTitle);
                                    }
                                }
                            }
                        });
                break;
            // FAST_SCAN opens the scanner for the action and puts the payload under both
            // "jsondata" and "EXTRA_DATA".
            case "FAST_SCAN":
                String url = inputWidgetDataSource.actionUrl;
                String method = inputWidgetDataSource.method.toUpperCase();
                String jsonData = inputWidgetDataSource.data;
                String title = inputWidgetDataSource.scanTitle;
                Intent scan = new Intent(parentActivity, FastScanActivity.class);
                scan.putExtra("url", url);
                scan.putExtra("method", method);
                scan.putExtra("jsondata", jsonData);
                scan.putExtra("SCAN_TITLE", title);
                scan.putExtra("EXTRA_DATA",jsonData);
                parentActivity.startActivity(scan);
                break;
            // Like FAST_SCAN, plus the target action fields; targetMethod is upper-cased, so it
            // must be non-null here.
            case "FAST_SCAN_ATTENDANCE":
                String url1 = inputWidgetDataSource.actionUrl;
                String method1 = inputWidgetDataSource.method.toUpperCase();
                String jsonData1 = inputWidgetDataSource.data;
                String title1 = inputWidgetDataSource.scanTitle;
                String targetActionUrl = inputWidgetDataSource.targetActionUrl;
                String targetMethod = inputWidgetDataSource.targetMethod.toUpperCase();
                String targetData = inputWidgetDataSource.targetJsondata;
                Intent scan1 = new Intent(parentActivity, FastScanAttendanceActivity.class);
                scan1.putExtra("url", url1);
                scan1.putExtra("method", method1);
                scan1.putExtra("jsondata", jsonData1);
                scan1.putExtra("targetActionUrl", targetActionUrl);
                scan1.putExtra("targetActionMethod", targetMethod);
                scan1.putExtra("targetActionData", targetData);
                scan1.putExtra("SCAN_TITLE", title1);
                scan1.putExtra("EXTRA_DATA",jsonData1);
                parentActivity.startActivity(scan1);
                break;
            // On card or scan hosts, the current screen is finished before the new ScanActivity
            // opens. finish() only schedules the close, so the intent below is still started from
            // this activity.
            case "SCAN":
                if(parentActivity instanceof ShowCardsActivity){
                    parentActivity.finish();
                }
                if(parentActivity instanceof ScanActivity){
                    parentActivity.finish();
                }
                String url2 = inputWidgetDataSource.actionUrl;
                String method2 = inputWidgetDataSource.method.toUpperCase();
                String jsonData2 = inputWidgetDataSource.data;
                String title2 = inputWidgetDataSource.scanTitle;
                Intent scan2 = new Intent(parentActivity, ScanActivity.class);
                scan2.putExtra("url", url2);
                scan2.putExtra("method", method2);
                scan2.putExtra("jsondata", jsonData2);
                scan2.putExtra("SCAN_TITLE", title2);
                parentActivity.startActivity(scan2);
                break;
            // ADD_FORM sends the payload gzipped; if compression throws, the jsondata extra is
            // missing but the form still opens. MainActivity hosts also pass the selected context
            // and the current background URL, and the result comes back under request code 921.
            case "ADD_FORM":
                String url3 = inputWidgetDataSource.actionUrl;
                String method3 = inputWidgetDataSource.method.toUpperCase();
                String jsonData3 = inputWidgetDataSource.data;
                Intent CreateFormActivity = new Intent(parentActivity, CreateFormActivity.class);
                CreateFormActivity.putExtra("url", url3);
                CreateFormActivity.putExtra("method", method3);
                try {
                    CreateFormActivity.putExtra("jsondata", Utils.gzip(jsonData3));
                }catch(Exception e){
                    e.printStackTrace();
                }
                if(parentActivity instanceof MainActivity){
                    CreateFormActivity.putExtra("CONTEXT_DATA_Usertagid",((MainActivity)parentActivity).getCurrentSelectedContextData());
                    CreateFormActivity.putExtra("background_url",((MainActivity)parentActivity).getCurrentFragmentBackgroundUrl());
                }
                parentActivity.startActivityForResult(CreateFormActivity, 921);
                break;
            // EDIT_FORM is ADD_FORM with edit set to true, and shares request code 921.
            case "EDIT_FORM":
                String url4 = inputWidgetDataSource.actionUrl;
                String method4 = inputWidgetDataSource.method.toUpperCase();
                String jsonData4 = inputWidgetDataSource.data;
                Intent EditFormActivity = new Intent(parentActivity, CreateFormActivity.class);
                EditFormActivity.putExtra("url", url4);
                EditFormActivity.putExtra("method", method4);
                try {
                    EditFormActivity.putExtra("jsondata", Utils.gzip(jsonData4));
                }catch(Exception e){
                    e.printStackTrace();
                }
                EditFormActivity.putExtra("edit", true );
                if(parentActivity instanceof MainActivity){
                    EditFormActivity.putExtra("CONTEXT_DATA_Usertagid",((MainActivity)parentActivity).getCurrentSelectedContextData());
                    EditFormActivity.putExtra("background_url",((MainActivity)parentActivity).getCurrentFragmentBackgroundUrl());
                }
                parentActivity.startActivityForResult(EditFormActivity, 921);
                break;
            // SUBMIT_FORM passes the payload uncompressed and always sets edit to true. On
            // MainActivity it sends the full current context data as a string, not just the
            // selected tag. With isSubmitFetch set, the result comes back under 928 with
            // isSubmitAndFetch added; otherwise under 921.
            case "SUBMIT_FORM":
                String url5 = inputWidgetDataSource.actionUrl;
                String method5 = inputWidgetDataSource.method.toUpperCase();
                String jsonData5 = inputWidgetDataSource.data;
                Intent SubmitFormActivity = new Intent(parentActivity, SubmitFormActivity.class);
                SubmitFormActivity.putExtra("url", url5);
                SubmitFormActivity.putExtra("method", method5);
                SubmitFormActivity.putExtra("jsondata", jsonData5);
                SubmitFormActivity.putExtra("edit", true );
                if(parentActivity instanceof MainActivity){
                    SubmitFormActivity.putExtra("CONTEXT_DATA",((MainActivity)parentActivity).current_context_data.toString());
                    SubmitFormActivity.putExtra("background_url",((MainActivity)parentActivity).getCurrentFragmentBackgroundUrl());
                }
                if(inputWidgetDataSource.isSubmitFetch()) {
                    SubmitFormActivity.putExtra("isSubmitAndFetch", inputWidgetDataSource.isSubmitFetch());
                    parentActivity.startActivityForResult(SubmitFormActivity, 928);
                } else {
                    parentActivity.startActivityForResult(SubmitFormActivity, 921);
                }
                break;
            // Sends the target action fields as url, method and jsondata and the raw payload as
            // payment_data; the result comes back under request code 929.
            case "RAZORPAY":
                Intent paymentActivity = new Intent(parentActivity, PaymentActivity.class);
                paymentActivity.putExtra("url", inputWidgetDataSource.targetActionUrl);
                paymentActivity.putExtra("method", inputWidgetDataSource.targetMethod);
                paymentActivity.putExtra("jsondata", inputWidgetDataSource.targetJsondata);
                paymentActivity.putExtra("payment_data", inputWidgetDataSource.data);
                parentActivity.startActivityForResult(paymentActivity,929);
                break;
        }
    }

    /**
     * Creates a shortcut whose icon comes from url, reusing a copy already on disk when one
     * exists. The copy is found by the URL's file name alone, so two URLs that end in the same
     * name share one file.
     */
    private void checkAndApplyShortcutImage(String url) {
        // FilenameUtils.getName keeps the part after the last slash: a URL ending in
        // /icons/logo.png gives logo.png.
        String imageName = FilenameUtils.getName(url);

        //Check if image is present in app download directory
        String configFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        String packageName = context.getApplicationContext().getPackageName();
        String imageTempPath = configFolder + File.separator+
                "Android" + File.separator +
                "data"+ File.separator +
                packageName + File.separator +
                "files" + File.separator +
                "images" + File.separator +
                "BusinessShortcutImageTemp" + File.separator +
                imageName;

        File downlaodedTempFile = new File(imageTempPath);
        // An existing copy goes straight to MainActivity.createShortcut with the full payload; on
        // other hosts nothing happens.
        if( downlaodedTempFile.exists()) {
            if(parentActivity instanceof MainActivity) {
                ((MainActivity) parentActivity).createShortcut(downlaodedTempFile.getAbsolutePath(), inputWidgetDataSource.data);
            }
        } else {
            //Check if permission is available or not to write file to external storage
            int hasWritePermission = ContextCompat.checkSelfPermission(context.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
                //Start download from background and then create a shortcut
                new DownloadShortcutImageFromURL(parentActivity, inputWidgetDataSource.data).execute(url);
            } else {
                // Otherwise the permission screen opens with type "Shortcut", the payload and the
                // URL. The DOWNLOAD action instead passes a file name and no type; both come back
                // under request code 205.
                Intent downloadIntent = new Intent(parentActivity, PermissionManagerActivity.class);
                downloadIntent.putExtra("permissionNames", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE});
                downloadIntent.putExtra("message", context.getResources().getString(R.string.writeToStorageAccessRequired));
                downloadIntent.putExtra("extra_data", inputWidgetDataSource.data);
                downloadIntent.putExtra("url", url);
                downloadIntent.putExtra("type", "Shortcut");
                parentActivity.startActivityForResult(downloadIntent, 205);
            }
        }
    }

    /**
     * Returns url with longPressDateTime appended when the host is MainActivity showing a
     * CalendarFragment in day view. In every other case, or if anything throws, the URL comes back
     * unchanged.
     */
    private String attachCalendarDayViewLongPressDateTimeToUrl(String url) {
        try {
            if(parentActivity instanceof MainActivity){
                Fragment currentFragment = ((MainActivity)parentActivity).getCurrentFragment();
                if (currentFragment instanceof CalendarFragment) {
                    int viewType = ((CalendarFragment)currentFragment).getViewType();
                    if(viewType == CalendarFragment.DAY_VIEW) {
                        String longPressDateTime = ((CalendarFragment)currentFragment).getCurrentLongPressDateTime();
                        // Uri.encode percent-escapes spaces and colons, so a date-time value with
                        // a space travels as one parameter. ? is used when the URL has no query
                        // yet and & otherwise: "/slots" becomes "/slots?longPressDateTime=…", and
                        // "/slots?x=1" becomes "/slots?x=1&longPressDateTime=…".
                        if (Uri.parse(url).getQueryParameterNames().size() == 0) {
                            url = url.concat("?longPressDateTime=").concat(Uri.encode(longPressDateTime));
                        } else {
                            url = url.concat("&longPressDateTime=").concat(Uri.encode(longPressDateTime));
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return url;
    }
}
