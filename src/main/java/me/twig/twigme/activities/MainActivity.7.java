package me.twig.twigme.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.regex.Pattern;
import me.twig.collapsibleToolbar.HeaderView;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.NotificationDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    final ArrayList<String> scannedTagIDs = new ArrayList<>();
    final ArrayList<String> recentTagIDs = new ArrayList<>();

    private static String currentUrl = Constants.DASHBOARD_URL;

    Activity thisActivity;
    HeaderView toolbarHeaderView;

    private WifiManager wifiManager;
    private BluetoothAdapter bluetoothAdapter;
    private boolean TURN_OFF_BLUETOOTH = false;

    boolean startScan = false;
    boolean autoScan = true;

    private void showNfcStatus() {
        switch (isNfcEnabled()) {
            case -1:
                showMessageDialog(MainActivity.this, getApplicationContext().getResources().getString(R.string.nfcStatus), getApplicationContext().getResources().getString(R.string.nfcNotAvailable));
                break;
            case 0:
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getApplicationContext().getResources().getString(R.string.nfcStatus))
                        .setMessage(getApplicationContext().getResources().getString(R.string.nfcDisabled))
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), 10);
                            }
                        })
                        .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show()
                        .setTitle(getApplicationContext().getResources().getString(R.string.nfcStatus));
                break;
            case 1:
                showMessageDialog(MainActivity.this, getApplicationContext().getResources().getString(R.string.nfcStatus), getApplicationContext().getResources().getString(R.string.nfcEnabled));
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            handleIntent(intent);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_MAIN.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String url = uri.toString();
                String activateWWWHTTPLandingPageURLPattern = "http://www." + Constants.DOMAIN + "/activate_user.*";
                String activateHTTPLandingPageURLPattern = "http://" + Constants.DOMAIN + "/activate_user.*";
                String activateWWWHTTPSLandingPageURLPattern = "https://www." + Constants.DOMAIN + "/activate_user.*";
                String activateHTTPSLandingPageURLPattern = "https://" + Constants.DOMAIN + "/activate_user.*";
                String resetPasswordWWWHTTPURLPattern = "http://www." + Constants.DOMAIN + "/register_new_password.*";
                String resetPasswordHTTPURLPattern = "http://" + Constants.DOMAIN + "/register_new_password.*";
                String resetPasswordWWWHTTPSURLPattern = "https://www." + Constants.DOMAIN + "/register_new_password.*";
                String resetPasswordHTTPSURLPattern = "https://" + Constants.DOMAIN + "/register_new_password.*";
                if (Pattern.matches(activateWWWHTTPLandingPageURLPattern, url) || Pattern.matches(activateHTTPLandingPageURLPattern, url) || Pattern.matches(activateWWWHTTPSLandingPageURLPattern, url) || Pattern.matches(activateHTTPSLandingPageURLPattern, url)) {
                    toolbarHeaderView.setVisibility(View.VISIBLE);
                    setPageTitle(null);
                    expandToolBar(false);
                    currentUrl = url;
                    showWebViewFragment(url);
                } else if (Pattern.matches(resetPasswordWWWHTTPURLPattern, url) || Pattern.matches(resetPasswordHTTPURLPattern, url) || Pattern.matches(resetPasswordWWWHTTPSURLPattern, url) || Pattern.matches(resetPasswordHTTPSURLPattern, url)) {
                    setPasswordReset(url);
                } else {
                    intent.putExtra("trap_url_result_text", url);
                    tryLogin(intent);
                }
            } else {
                tryLogin(intent);
            }
        } else {
            tryLogin(intent);
        }
    }

    private void tryLogin(final Intent intent) {
        if (Utils.isInternetAvailable(this)) {
            if (Utils.checkUserIsLoggedIn(getApplicationContext())) {
                if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                    TwigmeAPI.autoLogin(this, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult result) {
                            showScanProgress(false);
                            try {
                                JSONObject jsonObject = new JSONObject(result.getResponseText());
                                if (jsonObject.has("new_version_available") && jsonObject.getBoolean("new_version_available")) {
                                    if (jsonObject.has("force_upgrade") && jsonObject.getBoolean("force_upgrade")) {
                                        showUpgradePopUp(true);
                                    } else {
                                        showUpgradePopUp(false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handleIntent(intent);
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult error) {
                            if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                                setLayNoInternetConnectionVisibility(true);
                            }
                            if (Utils.checkUserIsLoggedIn(getApplicationContext())) {
                                Utils.showToast(getApplicationContext(), null);
                            } else {
                                Intent intent = new Intent(MainActivity.this, AuthenticationActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                } else {
                    handleIntent(intent);
                }
            } else {
                if (intent.hasExtra("trap_url_result_text")) {
                    Intent scanQrResultOnSignupLoginScreenAndLinkClickFromExternalSourceIntent = new Intent(getApplicationContext(), ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.class);
                    scanQrResultOnSignupLoginScreenAndLinkClickFromExternalSourceIntent.putExtra("result_text", intent.getStringExtra("trap_url_result_text"));
                    startActivity(scanQrResultOnSignupLoginScreenAndLinkClickFromExternalSourceIntent);
                    finish();
                } else {
                    startActivity(new Intent(this, AuthenticationActivity.class));
                    finish();
                }
            }
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                setLayNoInternetConnectionVisibility(true);
            }
            Utils.showToast(this, getApplicationContext().getResources().getString(R.string.no_internet_connection_message));
        }
    }

    private void handleIntent(Intent intent) {

        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case Intent.ACTION_SEARCH:
                if (intent.getStringExtra("url") != null && intent.hasExtra("clickable_text_url")) {
                    if (intent.getStringExtra("method").equalsIgnoreCase("GET")) {
                        refresh(intent.getStringExtra("url"), intent.getStringExtra("method"), false, false);
                    } else {
                        refresh(intent.getStringExtra("url"), intent.getStringExtra("method"), intent.getStringExtra("jsondata"), false, false);
                    }
                } else {
                    SearchView searchView = (SearchView) findViewById(R.id.action_search);
                    if (searchView != null) {
                        searchView.onActionViewCollapsed();
                    }
                    searchTags(intent.getStringExtra("query"));
                }

                break;
            case Intent.ACTION_MAIN:

            case Intent.ACTION_VIEW:
                startScan = false;
                if (intent.getStringExtra("url") != null) {
                    autoScan = false;
                    if (intent.getIntExtra("notifications_size", 0) > 1) {
                        startActivityForResult(new Intent(thisActivity, NotificationsActivity.class), 919);
                        overridePendingTransition(R.anim.enter, R.anim.exit);
                    } else {
                        long inserted_row_id = intent.getLongExtra("inserted_row_id", -1);
                        if (inserted_row_id != -1) {
                            NotificationDatabaseHelper notificationDatabaseHelper = new NotificationDatabaseHelper(this);
                            notificationDatabaseHelper.open();
                            notificationDatabaseHelper.updateEntryNotificationMarkAsRead(String.valueOf(inserted_row_id));
                            notificationDatabaseHelper.close();
                            updateNotificationCount(false);
                        }

                        String refreshUrl = checkAndReplaceAPIVersionPattern(intent.getStringExtra("url"));
                        String businessTagId = intent.getStringExtra("businessTagID");
                        String legacyTagId = intent.getStringExtra("businessLegacyTagID");

                        if (StoredData.get(this, "businessTagID") != null && businessTagId != null && !businessTagId.equals(StoredData.get(this, "businessTagID"))) {
                            openMyBusiness(refreshUrl, intent.getStringExtra("method"), intent.getStringExtra("jsondata"), businessTagId, legacyTagId, true);
                        } else {
                            refresh(refreshUrl, intent.getStringExtra("method"), intent.getStringExtra("jsondata"), false, false);
                        }
                    }
                } else if (intent.getStringArrayExtra("tagIds") != null) {
                    String[] businessTagId = intent.getStringArrayExtra("tagIds");
                    if (businessTagId != null) {
                        autoScan = false;
                        for (String businessTagID : businessTagId) {
                            addTag(businessTagID);
                        }
                        refresh(Constants.BASECARD_URL, "POST", false, false);
                    }
                } else {
                    String dataStr = intent.getData().toString();

                    if (dataStr.startsWith("twigme://")) {
                        dataStr = dataStr.substring(dataStr.indexOf("twigme://") + "twigme://".length());
                    }

                    String url = dataStr;

                    String web_url_key_regex_light_WWW_HTTP = "http://www." + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";
                    String web_url_regex_light_HTTP = "http://" + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";
                    String web_url_key_regex_WWW_HTTP = "http://www." + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";
                    String web_url_regex_HTTP = "http://" + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";
                    String web_url_key_regex_light_WWW_HTTPS = "https://www." + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";
                    String web_url_regex_light_HTTPS = "https://" + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";
                    String web_url_key_regex_WWW_HTTPS = "https://www." + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";
                    String web_url_regex_HTTPS = "https://" + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";
                    String WWW_HTTP = "http://www." + Constants.DOMAIN + "/.*";
                    String HTTP = "http://" + Constants.DOMAIN + "/.*";
                    String WWW_HTTPS = "https://www." + Constants.DOMAIN + "/.*";
                    String HTTPS = "https://" + Constants.DOMAIN + "/.*";

                    if (Pattern.matches(web_url_key_regex_light_WWW_HTTP, url) || Pattern.matches(web_url_regex_light_HTTP, url) || Pattern.matches(web_url_key_regex_light_WWW_HTTPS, url) || Pattern.matches(web_url_regex_light_HTTPS, url)) {
                        refresh(url, "GET", null, false, false);
                    } else if (Pattern.matches(web_url_key_regex_WWW_HTTP, url) || Pattern.matches(web_url_regex_HTTP, url) || Pattern.matches(web_url_key_regex_WWW_HTTPS, url) || Pattern.matches(web_url_regex_HTTPS, url)) {
                        String tag = url.substring(url.lastIndexOf("/") + 1);
                        if (TwigMeChecker.isTwigMeTag(tag, false)) {
                            scannedTagIDs.clear();
                            addTag(tag);
                            refresh(Constants.BASECARD_URL, "POST", false, false);
                        }
                    } else if (Pattern.matches(WWW_HTTP, url) || Pattern.matches(HTTP, url) || Pattern.matches(WWW_HTTPS, url) || Pattern.matches(HTTPS, url)) {
                        String addToCurrentUrl = url.substring(url.lastIndexOf("/") + 1);
                        refresh(Constants.ACCESS_DETAILSCARD_FROM_STRING.concat(addToCurrentUrl), "GET", false, false);
                    } else {
                        refresh(Constants.ACCESS_DETAILSCARD_FROM_STRING, "GET", false, false);
                    }
                }
                break;
            case NfcAdapter.ACTION_NDEF_DISCOVERED:
                startScan = false;
                if ((intent.getType() != null) && "text/plain".equals(intent.getType())) {
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    new NdefReaderTask().execute(tag);
                } else {
                    Uri data = intent.getData();
                    String url = data.getScheme() + "://" + data.getHost() + data.getPath().toUpperCase();
                    String tag = TwigMeChecker.getTwigMeTagFromTwigMeUrl(url);
                    if (tag != null) {
                        scannedTagIDs.clear();
                        addTag(tag);
                        refresh(Constants.BASECARD_URL, "POST", false, false);
                    } else {
                        Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeNFC) + url, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    // Rewrites any "/vNN/" API version segment in the url to the version this app speaks.
    private String checkAndReplaceAPIVersionPattern(String url) {
        String replace = "/".concat("v17").concat("/");
        if (Pattern.matches(".*/(v|V)[0-9]{1,4}/.*", url)) {
            url = Pattern.compile("/(v|V)[0-9]{1,4}/").matcher(url).replaceFirst(replace);
        }
        return url;
    }

    public void turnBluetoothOff() {
        if ((bluetoothAdapter != null) && TURN_OFF_BLUETOOTH) {
            bluetoothAdapter.disable();
            TURN_OFF_BLUETOOTH = false;
        }
    }

    private boolean isBluetoothOn() {
        return bluetoothAdapter.isEnabled();
    }

    public void startBluetoothDiscovery() {
        if (isBluetoothOn()) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();
        }
    }

    private boolean isWifiOn() {
        return (wifiManager != null) && wifiManager.isWifiEnabled();
    }

    public void startWifiScan() {
        if (isWifiOn()) {
            wifiManager.startScan();
        }
    }

    public void startDeviceScan(int scanType) {
        if (!Utils.isInternetAvailable(this)) {
            Utils.showToast(this, getApplicationContext().getResources().getString(R.string.no_internet_connection_message));
        } else {
            Log.e("TwigMe", "StartDeviceScan");
            showScanProgress(true);
            scannedTagIDs.clear();
            switch (scanType) {
                case 0:
                    registerBroadcastReceivers();
                    startBluetoothDiscovery();
                    startWifiScan();
                case 1:
                    startBluetoothDiscovery();
                    break;
                case 2:
                    startWifiScan();
                    break;
            }
        }

    }

    public void stopDeviceScan(int scanType) {
        showScanProgress(false);
        switch (scanType) {
            case 0:
                unregisterBroadcastReceivers();
            case 1:
                unregisterBluetoothReceiver();
                break;
            case 2:
                unregisterWifiReceiver();
                break;
        }
    }

    public void refresh(String url, String method, boolean isRedirect, boolean isSearchFilterSoreQuery) {fetchCards(isRedirect, isSearchFilterSoreQuery, url, method);}

    public void refresh(String url, String method, String jsondata, boolean isRedirect, boolean isSearchFilterSoreQuery) {fetchCards(isRedirect, isSearchFilterSoreQuery, url, method, jsondata);}

    public void refresh(String url, String method, String jsondata, String redirectOptions, boolean isRedirect, boolean isSearchFilterSoreQuery) {
        fetchCards(isRedirect, isSearchFilterSoreQuery, url, method, jsondata, redirectOptions);
    }

    public void fetchCards(boolean isRedirect, boolean clearCache, String... urlData) {
        String url = urlData[0];
        String method = urlData[1];
        String jsondata = null;
        String redirectOptions = null;
        JSONObject data = new JSONObject();

        if (urlData.length > 3) {
            redirectOptions = urlData[3];
        }
        if (urlData.length > 2) {
            jsondata = urlData[2];
        } else {
            try {
                if (scannedTagIDs.size() > 0) {
                    data.put("tagIds", new JSONArray(scannedTagIDs));
                }
                if (recentTagIDs.size() > 0) {
                    data.put("recentTagIds", new JSONArray(recentTagIDs));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsondata = data.toString();
        }
        boolean is_redirect = false;
        if (redirectOptions != null) {
            try {
                JSONObject redirectOptionsJSON = new JSONObject(redirectOptions);
                if (redirectOptionsJSON.has("is_redirect") && redirectOptionsJSON.getBoolean("is_redirect")) {
                    is_redirect = true;
                }
                if (redirectOptionsJSON.has("change_level") && redirectOptionsJSON.getBoolean("change_level")) {
                    is_redirect = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (is_redirect) {
            setCurrentUrlParameters(url, method, jsondata, false);
        } else if (isRedirect) {
            setCurrentUrlParameters(url, method, jsondata, false);
        } else {
            setCurrentUrlParameters(url, method, jsondata, true);
        }
        executeAPI(url, method, jsondata, redirectOptions, isRedirect, clearCache, false, false);
    }

    public void fetchRedirectData(boolean isRedirect, boolean clearCache, String jsonData) {
        try {
            JSONObject redirectDataJSON = new JSONObject(jsonData);
            String url = null;
            if (redirectDataJSON.has("url")) {
                url = redirectDataJSON.getString("url");
            }
            String method = null;
            if (redirectDataJSON.has("method")) {
                method = redirectDataJSON.getString("method");
            }
            String requestData = null;
            if (redirectDataJSON.has("jsonData")) {
                requestData = redirectDataJSON.getString("jsonData");
            }
            boolean do_not_store_in_history = false;
            if (redirectDataJSON.has("do_not_store_in_history")) {
                do_not_store_in_history = redirectDataJSON.getBoolean("do_not_store_in_history");
            }

            if (requestData == null) {
                JSONObject data = new JSONObject();
                try {
                    if (scannedTagIDs.size() > 0) {
                        data.put("tagIds", new JSONArray(scannedTagIDs));
                    }
                    if (recentTagIDs.size() > 0) {
                        data.put("recentTagIds", new JSONArray(recentTagIDs));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestData = data.toString();
            }
            if (!do_not_store_in_history) {
                if (isRedirect) {
                    setCurrentUrlParameters(url, method, requestData, false);
                } else {
                    setCurrentUrlParameters(url, method, requestData, true);
                }
            }
            executeAPI(url, method, requestData, null, isRedirect, clearCache, false, do_not_store_in_history);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchSearchFilterSortData(String url, String method, String jsonData, boolean isRedirect, boolean clearCache) {
        executeAPI(url, method, jsonData, null, isRedirect, clearCache, true, false);
    }
}
