package me.twig.twigme.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.holder.StringHolder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsNotificationsPagerGridFragment;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.receivers.WifiScanBroadcastReceiver;
import me.twig.twigme.util.DownloadFileFromUrl;
import me.twig.twigme.util.DownloadShortcutImageFromURL;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen that dispatches results from child activities by request code. Some codes are
 * handled differently depending on whether the child returned RESULT_OK or RESULT_CANCELED.
 */
public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    LocationManager mlocManager;

    /**
     * These are static, so the current request outlives this instance and is shared by all
     * instances. The default is a GET of the dashboard with no body.
     */
    private static int currentLevel;
    private static String currentUrl = Constants.DASHBOARD_URL;
    private static String currentMethod = "GET";
    private static String currentJsonData = null;

    final ArrayList<String> scannedTagIDs = new ArrayList<>();
    Drawer drawer;
    private WifiManager wifiManager;
    /**
     * Request history per level: url, method and jsonData are stored under the same level key and
     * read back together.
     */
    private HashMap<Integer, String> url = new HashMap<Integer, String>();
    private HashMap<Integer, String> method = new HashMap<Integer, String>();
    private HashMap<Integer, String> jsonData = new HashMap<Integer, String>();
    Activity thisActivity;
    WifiScanBroadcastReceiver mWifiScanReceiver;
    private boolean isAskWritePermissionPopupShowing = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Several child screens report back through RESULT_CANCELED and still pass data. On
        // cancel, data may be null, which is why some cases check for it.
        if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 1:
                    applyUserSettings(data);
                    break;
                case 909:
                    // A cancelled request screen can still ask for the in-progress screen to be
                    // shown.
                    if (data != null && data.hasExtra("showInProgressScreen") && data.getBooleanExtra("showInProgressScreen", false) == true) {
                        showRequestProgressScreen();
                    }
                    break;
                case 910:
                    if (data != null && data.hasExtra("showInProgressScreen") && data.getBooleanExtra("showInProgressScreen", false) == true) {
                        showRequestProgressScreen();
                    }
                    break;
                case 916:
                    // The result code carries no answer here, so the provider state is read again.
                    // Nearby tags are fetched if either GPS or network location is now on.
                    boolean isGPSProviderEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean isNetworkProviderEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    if (isGPSProviderEnabled || isNetworkProviderEnabled) {
                        Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.fetchingData));
                        initFetchNearbyTags();
                    }
                    break;
                case 919:
                    String orgZviceIDFromFragment = getCurrentOrgZviceIDFromFragment();

                    if (orgZviceIDFromFragment != null) {
                        updateBusinessNotificationCount(orgZviceIDFromFragment);
                    } else {
                        updateNotificationCount(true);
                    }

                    // The dashboard is reloaded only when no fragment is left on the back stack.
                    if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                        refresh(Constants.DASHBOARD_URL, "GET", false, false);
                    }

                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    if (fragment instanceof CardsNotificationsPagerGridFragment) {
                        CardsNotificationsPagerGridFragment cardsNotificationsPagerGridFragment = (CardsNotificationsPagerGridFragment) fragment;
                        cardsNotificationsPagerGridFragment.onFragmentPopBack();
                    }

                    // Restores the active request from the per-level history at currentLevel. A
                    // level with no entry makes all three values null, since HashMap.get returns
                    // null for a missing key.
                    currentUrl = url.get(currentLevel);
                    currentMethod = method.get(currentLevel);
                    currentJsonData = jsonData.get(currentLevel);
                    break;
                case 921:
                    MessageDatabaseHelper mMessageViewerDBHelper = new MessageDatabaseHelper(this);
                    mMessageViewerDBHelper.open();
                    long unreadMessageCount = mMessageViewerDBHelper.getUnreadMessageCount(Utils.getUsername(this));
                    mMessageViewerDBHelper.close();

                    // Zero unread messages gives an empty badge text instead of "0". For example,
                    // 3 unread gives "3".
                    String notificationCountStr = unreadMessageCount == 0 ? "" : unreadMessageCount + "";
                    // The messages badge is the drawer item whose identifier is 1.
                    drawer.updateBadge(drawer.getPosition(1L), new StringHolder(String.valueOf(notificationCountStr)));
                    break;
                case 922:
                    boolean isGPSProviderEnabled1 = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean isNetworkProviderEnabled1 = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // With both providers off, the pending share-location action is dropped. The
                    // preference is written only when it holds a non-empty value.
                    if (!isGPSProviderEnabled1 && !isNetworkProviderEnabled1) {
                        SharedPreferences chatSharedPref = getSharedPreferences("SHARE_LOCATION_ACTION_DATA", MODE_PRIVATE);
                        String isClickData = chatSharedPref.getString("SHARE_LOCATION_ACTION_DATA", null);
                        if (isClickData != null && isClickData.length() > 0) {
                            SharedPreferences.Editor editor = null;
                            editor = chatSharedPref.edit();
                            editor.putString("SHARE_LOCATION_ACTION_DATA", "");
                            // commit writes synchronously, so the cleared value is stored before
                            // this method continues.
                            editor.commit();
                        }
                    } else {
                        initLocationTrack();
                    }
                    break;
                case 930:
                    Utils.showToast(thisActivity, null);
                    break;
            }
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 201:
                    // The RESULT_OK cases that read extras without a null check rely on the child
                    // always returning data.
                    if (data.getBooleanExtra("result", false) == true) {
                        IntentIntegrator integrator = new IntentIntegrator(thisActivity);
                        // This request code must match the case 49374 below, which is where the
                        // scan result is parsed.
                        integrator.setRequestCode(49374);
                        integrator.initiateScan();
                    }
                    break;
                case 202:
                    if (data.getBooleanExtra("result", false) == true) {
                        Intent intent = new Intent();
                        intent.setAction(data.getStringExtra("intentName"));
                        // The intent action comes from the child and the number is wrapped in a
                        // tel: URI.
                        intent.setData(Uri.parse("tel:" + data.getStringExtra("telephone")));

                        startActivity(intent);
                    }
                    break;
                case 203:
                    if (data.getBooleanExtra("result", false) == true) {
                        initFetchNearbyTags();
                    }
                    break;
                case 204:
                    if (data.getBooleanExtra("result", false) == true) {
                        // The receiver listens to both Wi-Fi state changes and scan results. If
                        // the request is declined, the scan progress indicator is hidden instead.
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

                        mWifiScanReceiver = new WifiScanBroadcastReceiver(wifiManager, this);
                        registerReceiver(mWifiScanReceiver, filter);
                    } else {
                        showScanProgress(false);
                    }
                    break;
                case 205:
                    // The flag is cleared before the result is checked, so a denied request also
                    // allows the popup to be shown again.
                    isAskWritePermissionPopupShowing = false;
                    if (data.getBooleanExtra("result", false) == true) {

                        // Shortcut downloads take precedence. The indexed download is used only
                        // when both isSendBroadCast and currentUrlIndex are present; otherwise a
                        // plain download with fileName is started.
                        if (data.getStringExtra("type") != null && data.getStringExtra("type").toString().equals("Shortcut")) {
                            new DownloadShortcutImageFromURL(thisActivity, data.getStringExtra("extra_data")).execute(data.getStringExtra("url"));

                        } else if (data.hasExtra("isSendBroadCast") && data.hasExtra("currentUrlIndex")) {
                            new DownloadFileFromUrl(thisActivity, data.getBooleanExtra("isSendBroadCast", false), data.getIntExtra("currentUrlIndex", -1)).execute(data.getStringExtra("url"));
                        } else if (data.hasExtra("onlyAskPermission")) {
                            //Indicating the permission is allowed for writing external storage.
                            //No need to do anything.
                        } else {
                            new DownloadFileFromUrl(thisActivity).execute(data.getStringExtra("url"), data.getStringExtra("fileName"));
                        }
                    }
                    break;
                case 909:

                    // The OTP screen is relaunched under the same request code 909, so its answer
                    // comes back into this case. The return skips the normal result handling for
                    // this round.
                    if (data.hasExtra("otp_verify")) {
                        try {
                            Intent intent = new Intent(getApplicationContext(), OTPDynamicActivity.class);
                            intent.putExtra("otp_verify", data.getStringExtra("otp_verify"));
                            startActivityForResult(intent, 909);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    } else {

                        boolean offline = data.getBooleanExtra("offlineMode", false);
                        data.getStringExtra("clickedCardId");

                        // If offline mode result is obtained
                        if (offline) {
                            if (currentJsonData != null) {
                                refresh(currentUrl, currentMethod, currentJsonData, true, false);
                            } else {
                                refresh(currentUrl, currentMethod, true, false);
                            }
                            return;
                        }

                        String jsonResult = data.getStringExtra("result");

                        try {
                            JSONObject resultJsonObj = new JSONObject(jsonResult);
                            if (resultJsonObj.has("refresh")) {
                                // A "refresh": true in the child's result marks earlier levels for
                                // reloading; it does not reload the current page.
                                boolean refresh = resultJsonObj.getBoolean("refresh");
                                if (refresh) {
                                    setRefreshPreviousLevels(true);
                                }
                            }

                            // A redirect takes precedence over submitFetch and over the plain
                            // reload. Its JSON body may be absent, in which case null is passed.
                            if (resultJsonObj.has("is_redirect") && resultJsonObj.getBoolean("is_redirect") == true) {
                                //One more call to API is required.
                                String urlForNextCall = resultJsonObj.getString("redirect_url");
                                String methodForNextCall = resultJsonObj.getString("redirect_method");
                                String jsonDataForNextCall = resultJsonObj.has("redirect_json_data") ? resultJsonObj.getString("redirect_json_data") : null;
                                refresh(urlForNextCall, methodForNextCall, jsonDataForNextCall, null, false, false);

                            } else if (data.hasExtra("submitFetch") && data.getBooleanExtra("submitFetch", false) == true) {

                                String url = resultJsonObj.has("url") ? resultJsonObj.getString("url") : null;
                                String method = resultJsonObj.has("method") ? resultJsonObj.getString("method") : null;
                                String jsonData = resultJsonObj.has("jsonData") ? resultJsonObj.getString("jsonData") : null;

                                // The separator depends on whether the URL already has a query.
                                // For example, "/a" becomes "/a?timeZoneOffset=..." and "/a?b=1"
                                // becomes "/a?b=1&timeZoneOffset=...". The offset is URI-encoded
                                // before it is appended.
                                if (resultJsonObj.has("sendTimeZone") && resultJsonObj.getBoolean("sendTimeZone") == true) {
                                    Uri uri = Uri.parse(url);
                                    if (uri.getQueryParameterNames().size() == 0) {
                                        url = url.concat("?timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
                                    } else {
                                        url = url.concat("&timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
                                    }
                                }

                                // Without a "url" in the result, no request is made.
                                if (url != null) {
                                    refresh(url, method, jsonData, false, false);
                                }
                            } else if (currentJsonData != null) {
                                refresh(currentUrl, currentMethod, currentJsonData, true, false);
                            } else {
                                refresh(currentUrl, currentMethod, true, false);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 910:
                    // Same pattern as 909: relaunch the OTP screen under 910 and handle the real
                    // result when it returns.
                    if (data.hasExtra("otp_verify")) {
                        try {
                            Intent intent = new Intent(getApplicationContext(), OTPDynamicActivity.class);
                            intent.putExtra("otp_verify", data.getStringExtra("otp_verify"));
                            startActivityForResult(intent, 910);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    } else {

                        String innerCardResult = data.getStringExtra("result");
                        try {
                            JSONObject resultJsonObj = new JSONObject(innerCardResult);
                            if (resultJsonObj.has("refresh")) {
                                boolean refresh = resultJsonObj.getBoolean("refresh");
                                if (refresh) {
                                    setRefreshPreviousLevels(true);
                                }
                            }

                            // Unless the result opts out, the request the child made is pushed
                            // into history before the inner card result is shown, so back returns
                            // to it.
                            boolean do_not_store_in_history = resultJsonObj.has("do_not_store_in_history") && resultJsonObj.getBoolean("do_not_store_in_history");
                            if (!do_not_store_in_history) {
                                setCurrentUrlParameters(data.getStringExtra("url"), data.getStringExtra("method"), data.getStringExtra("jsondata"), true);
                            }

                            if (data.hasExtra("submitFetch") && data.getBooleanExtra("submitFetch", false) == true) {

                                String url = resultJsonObj.has("url") ? resultJsonObj.getString("url") : null;
                                String method = resultJsonObj.has("method") ? resultJsonObj.getString("method") : null;
                                String jsonData = resultJsonObj.has("jsonData") ? resultJsonObj.getString("jsonData") : null;

                                if (resultJsonObj.has("sendTimeZone") && resultJsonObj.getBoolean("sendTimeZone") == true) {
                                    Uri uri = Uri.parse(url);
                                    if (uri.getQueryParameterNames().size() == 0) {
                                        url = url.concat("?timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
                                    } else {
                                        url = url.concat("&timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
                                    }
                                }

                                if (url != null) {
                                    refresh(url, method, jsonData, false, false);
                                }
                            } else {
                                // Passing the result of inner card
                                // fetch to be processed here only if
                                // submitFetch is not true.
                                updateCards(innerCardResult, false, false, -1, false, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 927:
                    String resultValues = data.getStringExtra("result");
                    try {
                        JSONObject resultJsonObj = new JSONObject(resultValues);
                        if (resultJsonObj.has("refresh")) {
                            boolean refresh = resultJsonObj.getBoolean("refresh");
                            if (refresh) {
                                // Unlike the other cases, 927 reloads the current page immediately
                                // instead of marking previous levels. It uses the overload that
                                // sends no body.
                                refresh(currentUrl, currentMethod, true, false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 928:
                    String result = data.getStringExtra("result");
                    try {
                        JSONObject resultJsonObj = new JSONObject(result);
                        if (resultJsonObj.has("refresh")) {
                            boolean refresh = resultJsonObj.getBoolean("refresh");
                            if (refresh) {
                                setRefreshPreviousLevels(true);
                            }
                        }

                        String url = resultJsonObj.has("url") ? resultJsonObj.getString("url") : null;
                        String method = resultJsonObj.has("method") ? resultJsonObj.getString("method") : null;
                        String jsonData = resultJsonObj.has("jsonData") ? resultJsonObj.getString("jsonData") : null;


                        if (resultJsonObj.has("sendTimeZone") && resultJsonObj.getBoolean("sendTimeZone") == true) {
                            Uri uri = Uri.parse(url);
                            if (uri.getQueryParameterNames().size() == 0) {
                                url = url.concat("?timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
                            } else {
                                url = url.concat("&timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
                            }
                        }

                        if (url != null) {
                            refresh(url, method, jsonData, false, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a parse failure, a toast with a null message is shown, leaving the
                        // text to Utils.showToast.
                        Utils.showToast(this, null);
                    }
                    break;
                case 929:
                    String calculateHighlevelDataakj = data.getStringExtra("result");
                    try {
                        JSONObject resultJsonObj = new JSONObject(calculateHighlevelDataakj);
                        if (resultJsonObj.has("refresh")) {
                            boolean refresh = resultJsonObj.getBoolean("refresh");
                            if (refresh) {
                                setRefreshPreviousLevels(true);
                            }
                        }

                        // Cards are rendered only when data.elements exists. In that case
                        // swipe-to-refresh is switched off for the page shown.
                        if (resultJsonObj.has("data") && resultJsonObj.getJSONObject("data").has("elements")) {
                            updateCards(calculateHighlevelDataakj, true, false, -1, false, null);
                            setCurrentSwipeToRefreshStatus(false);
                            enableSwipeToRefresh(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 930:
                    Log.e("TwigMe", "Payment is successful from PayU side");
                    try {
                        JSONObject actionJson = null;
                        JSONObject payuJson = null;
                        // If targetJsondata is absent or null, the action side is an empty object
                        // and only the PayU fields are posted.
                        if (data.hasExtra("targetJsondata") && data.getStringExtra("targetJsondata") != null) {
                            actionJson = new JSONObject(data.getStringExtra("targetJsondata"));
                        } else {
                            actionJson = new JSONObject();
                        }
                        // Keys from the action JSON are copied first and PayU keys second, so on a
                        // clash the PayU value is sent. For example, if both hold "amount", the
                        // PayU "amount" is what reaches targetActionUrl.
                        payuJson = new JSONObject(data.getStringExtra(getString(R.string.cb_payu_response)));
                        JSONObject mergedJSON = new JSONObject();
                        Iterator c1 = actionJson.keys();
                        Iterator c2 = payuJson.keys();
                        while (c1.hasNext()) {
                            String key = (String) c1.next();
                            mergedJSON.put(key, actionJson.get(key));
                        }
                        while (c2.hasNext()) {
                            String key = (String) c2.next();
                            mergedJSON.put(key, payuJson.get(key));
                        }
                        TwigmeAPI.fetch(thisActivity, data.getStringExtra("targetActionUrl"), data.getStringExtra("targetMethod"),
                                mergedJSON.toString(), false, new TwigmeAPI.IAPICallback() {

                                    @Override
                                    public void success(TwigmeAPI.CallResult result) {
                                        String jsonData = result.getResponseText();
                                        try {
                                            JSONObject jsonObj = new JSONObject(jsonData);
                                            if (jsonObj.has("refresh")) {
                                                boolean refresh = jsonObj.getBoolean("refresh");
                                                if (refresh) {
                                                    setRefreshPreviousLevels(true);
                                                }
                                            }
                                            if (jsonObj.has("data") && jsonObj.getJSONObject("data").has("elements")) {
                                                // showOnSamePage replaces the current cards in
                                                // place. Otherwise the current request is pushed
                                                // into history first, so the new cards open as a new
                                                // level.
                                                if (jsonObj.has("showOnSamePage") && jsonObj.getBoolean("showOnSamePage")) {
                                                    updateCards(jsonData, true, false, -1, false, null);
                                                } else {
                                                    setCurrentUrlParameters(currentUrl, currentMethod, currentJsonData, true);
                                                    updateCards(jsonData, false, false, -1, false, null);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }


                                    @Override
                                    public void failure(TwigmeAPI.CallResult result) {
                                        // The empty-string prefix turns a null failure message
                                        // into the text "null" instead of passing null.
                                        Utils.showToast(thisActivity, "" + result.getFailureMessage());
                                        Log.e("TwigMe", result.getFailureMessage());
                                    }

                                }

                        );


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 931:
                    // Settings are reapplied only when the child reports a language change.
                    if (data != null && data.hasExtra("languageChanged") && data.getBooleanExtra("languageChanged", false) == true) {
                        applyUserSettings(data);
                    }
                    break;
                // Code 1 applies user settings on both OK and cancel.
                case 1:
                    applyUserSettings(data);
                    break;
                case 207:
                    // If the request is granted, location tracking starts. If not, the pending
                    // share-location action is cleared, as in the cancel case 922.
                    if (data.getBooleanExtra("result", false) == true) {
                        initLocationTrack();
                    } else {
                        SharedPreferences chatSharedPref = getSharedPreferences("SHARE_LOCATION_ACTION_DATA", MODE_PRIVATE);
                        String isClickData = chatSharedPref.getString("SHARE_LOCATION_ACTION_DATA", null);
                        if (isClickData != null && isClickData.length() > 0) {
                            SharedPreferences.Editor editor = null;
                            editor = chatSharedPref.edit();
                            editor.putString("SHARE_LOCATION_ACTION_DATA", "");
                            editor.commit();
                        }
                    }
                    break;
                case 919:
                    openMyBusiness(data.getStringExtra("url"), data.getStringExtra("method"), data.getStringExtra("jsondata"),
                            data.getStringExtra("businessTagID"), data.getStringExtra("businessLegacyID"), true);
                    break;
                case 921:
                    // The current page is reloaded only when the child sets "refresh".
                    if (data.getBooleanExtra("refresh", false)) {
                        refresh(currentUrl, currentMethod, currentJsonData, true, false);
                    }
                    break;
                case 925:

                    String resultJsonString = data.getStringExtra("result");
                    try {
                        // The result is parsed only to check that it is valid JSON; its content is
                        // not used. Invalid JSON means no reload.
                        new JSONObject(resultJsonString);

                        if (currentJsonData != null) {
                            refresh(currentUrl, currentMethod, currentJsonData, true, false);
                        } else {
                            refresh(currentUrl, currentMethod, true, false);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 1000: {
                    // Sends the picked location to the given action and reloads the current page
                    String actionUrl = data.getStringExtra("url");
                    String actionMethod = data.getStringExtra("method");
                    // If the lat or lng extras are missing, 10.0 is sent for each one.
                    double lat = data.getDoubleExtra("lat", 10.0);
                    double lng = data.getDoubleExtra("lng", 10.0);
                    JSONObject locationJson = new JSONObject();
                    try {
                        locationJson.put("lat", lat);
                        locationJson.put("lng", lng);
                        TwigmeAPI.fetch(thisActivity, actionUrl, actionMethod, locationJson.toString(), false,
                                new TwigmeAPI.IAPICallback() {

                                    @Override
                                    public void success(TwigmeAPI.CallResult result) {
                                        // After the location is posted, the current page is
                                        // reloaded without resending its body.
                                        refresh(currentUrl, currentMethod, true, false);
                                    }

                                    @Override
                                    public void failure(TwigmeAPI.CallResult result) {
                                        Utils.showToast(thisActivity, "" + result.getFailureMessage());
                                        android.util.Log.e("TwigMe", result.getFailureMessage());
                                    }
                                });
                    } catch (Exception e) {
                        // The empty-string prefix keeps the log call from receiving a null
                        // message.
                        Log.e("TwigMe", "" + e.getMessage());
                    }
                    break;
                }
                case 10240:
                    if (data != null) {
                        String tag = data.getStringExtra("tagId");
                        if (tag != null) {
                            // The list is cleared so that only this one tag is posted to
                            // BASECARD_URL.
                            scannedTagIDs.clear();
                            addTag(tag);
                            refresh(Constants.BASECARD_URL, "POST", false, false);
                        }
                    }
                    break;
                case 49374: {
                    // The request code was set to 49374 when the scan started, so parsing here
                    // with the same code yields the scan result. A null return means no result
                    // could be read.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanResult != null) {
                        String qrScanContent = scanResult.getContents();

                        if (qrScanContent != null) {
                            // Share URLs are checked before tag URLs and are opened directly with
                            // GET. Tag URLs are reduced to their tag ID and posted.
                            if (TwigMeChecker.isTwigMeShareURL(qrScanContent)) {
                                refresh(qrScanContent, "GET", null, false, false);
                            } else if (TwigMeChecker.isTwigMeTag(qrScanContent, true)) {
                                scannedTagIDs.clear();
                                addTag(TwigMeChecker.getTwigMeTagFromTwigMeUrl(qrScanContent));
                                refresh(Constants.BASECARD_URL, "POST", false, false);

                            } else {
                                //Print toast saying, "Not a TwigMe Tag"
                                showToast(getApplicationContext().getResources().getString(R.string.notTwigMeTag));
                            }
                        } else {
                            //Print toast saying, "Nothing was scanned".
                            showToast(getApplicationContext().getResources().getString(R.string.nothing_was_scanned));
                        }
                    } else {
                        //Print toast saying, "Failed to get result of scan".
                        showToast(getApplicationContext().getResources().getString(R.string.failed_to_get_qr_scan_result));
                    }
                    break;
                }
            }
        }
    }
}
