package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.List;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.ThemeColors;
import me.twig.twigme.helpers.UpdateCardsParam;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.receivers.BluetoothScanBroadcastReceiver;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    /**
     * These fields are static, so they are shared by every MainActivity instance and outlive a
     * recreated activity.
     */
    private static String currentUrl = Constants.DASHBOARD_URL;
    private static String currentMethod = "GET";
    private static String currentJsonData = null;
    private static int currentLevel = 0;
    private UpdateCardsParam updateCardsParam = null;

    private boolean contextIsLoaded = false;
    private int contextLastSelectedPosition = 0;
    private Spinner spinner_context;
    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;
    private int reAttemptToShowDashboard = 0;
    private BluetoothScanBroadcastReceiver mBluetoothScanReceiver;
    private BluetoothAdapter bluetoothAdapter;

    Activity thisActivity;
    List<ContextModel> contextUserList = new ArrayList<>();

    /**
     * Stores the full response before applying the theme, so the page can be restored after the
     * theme change. JSON that cannot be parsed is only logged, and the theme stays as it is.
     */
    private void checkForNewTheme(String input_json) {
        try {
            JSONObject job = new JSONObject(input_json);
            if (job.has("appTheme")) {
                String appTheme = job.getString("appTheme");
                //store current page variable before changing theme for workflow
                //to restore it in on result
                Utils.saveShardPref(this, "SHARE_PREF_SCREENS_HISTORY_VARIABLES",
                        "CurrentPageDataBeforeThemeChange", input_json);

                ThemeColors.setNewThemeColor(this, appTheme);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Fetches a page and renders its cards. For a plain fetch, any offline copy is shown first and
     * the network result is handled in the callback. A my-business fetch skips the offline lookup
     * and carries its flags in an APILocalHelper.
     */
    public void executeAPI(String url, String method, String jsonData, String options,
                           final boolean samePage, final boolean retainState, final boolean isSearchFilterSortResult,final boolean do_not_store_in_history) {

        /*when a context user list is loaded, the selected user is appended to the url*/
        if (contextUserList.size() > 0) {
            // The selected context user goes into the query as JSON. For example, "/x" becomes
            // "/x?users={"selected":...}", while "/x?a=1" gets "&users=..." appended. If this step
            // fails, a toast is shown and no fetch is made.
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("selected", ((ContextModel) spinner_context.getSelectedItem()).getUsertagid());

                if (Uri.parse(url).getQueryParameterNames().size() == 0) {
                    url = url.concat("?users=").concat(jobj.toString());
                } else {
                    url = url.concat("&users=").
                            concat(jobj.toString());
                }


            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(getApplicationContext(), null);
                return;
            }

        }

        boolean send_time_zone_flag = false;
        boolean fetch_for_my_business_flag = false;
        boolean fetch_for_notification_data_flag = false;
        // -1 means no tab table index was given. Only values of 0 or more reach updateCardsParam.
        int card_in_tab_table_index=-1;

        // Options are read in order, so the time zone is appended before the other flags are
        // parsed. If parsing throws, flags not yet read keep their defaults and the fetch still
        // goes ahead.
        try {
            if (options != null) {
                JSONObject job = new JSONObject(options);
                if (job.has("sendTimeZone")) {
                    send_time_zone_flag = job.getBoolean("sendTimeZone");
                    if (send_time_zone_flag)
                        if (Uri.parse(url).getQueryParameterNames().size() == 0)
                            url = url.concat("?timeZoneOffset=")
                                    .concat(Uri
                                            .encode(Utils
                                                    .getCurrentTimezoneOffset()));
                        else
                            url = url.concat("&timeZoneOffset=")
                                    .concat(Uri
                                            .encode(Utils
                                                    .getCurrentTimezoneOffset()));
                }
                if (job.has("fetchForMyBusiness")) {
                    fetch_for_my_business_flag = job.getBoolean("fetchForMyBusiness");
                }
                if (job.has("fetchNotificationData")) {
                    fetch_for_notification_data_flag = job.getBoolean("fetchNotificationData");
                }
                if (job.has("card_in_tab_table_index")) {
                    card_in_tab_table_index = job.getInt("card_in_tab_table_index");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String input_json_temp;
        APILocalHelper apiLocalHelperTemp;
        OfflineDbHelper offlineDbHelper;
        // Offline cards are looked up only for fetches that are not my-business fetches. The last
        // argument is false for GET and true for any other method.
        if (fetch_for_my_business_flag == false) {
            offlineDbHelper = new OfflineDbHelper(getApplicationContext());
            offlineDbHelper.open();
            input_json_temp = method.equalsIgnoreCase("GET") ? offlineDbHelper.getOfflineEntry(url, method, jsonData, false) :
                    offlineDbHelper.getOfflineEntry(url, method, jsonData, true);
            offlineDbHelper.close();
            apiLocalHelperTemp = null;
        } else {
            input_json_temp = null;
            apiLocalHelperTemp = new APILocalHelper();
            apiLocalHelperTemp.setFetchForMyBusiness(true);
            apiLocalHelperTemp.setFetchNotificationData(fetch_for_notification_data_flag);
        }

        /*this is where we check whether the cards exists in the database or not.
        * If yes, update the screen with cards, if not the proceed as usual*/
        if (input_json_temp != null) {
            // Cached cards are drawn before the network call, so the screen is filled while the
            // fetch runs.
            updateCards(input_json_temp, samePage, retainState, -1
                    , isSearchFilterSortResult, null);
        }

        /*setting offlinefetching var wether to fetch Offline data from Database or not*/
        final boolean offLineGridFetching = input_json_temp != null;
        dismissSnackBar(false);


        //for a workflow type business, the workflow flags found in the url are removed from it
        //and passed on in apiLocalHelperTemp, so that they can be used when the result arrives
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {

            // Only the first matching marker is handled, so a URL carrying two markers keeps the
            // second one. Only the marker text is removed; the "?" or "&" before it stays in the
            // URL. This runs after the offline lookup, so the cache is keyed by the URL with its
            // markers still in it.
            if (url.contains("isWorkFlowTasksView=true")) {
                url = url.replace("isWorkFlowTasksView=true", "");
                if (apiLocalHelperTemp == null) {
                    apiLocalHelperTemp = new APILocalHelper();
                    apiLocalHelperTemp.setWorkflowTaskView(true);
                } else {
                    apiLocalHelperTemp.setWorkflowTaskView(true);
                }
            } else if (url.contains("isWorkFlowTasksFormSubmissionFromAppView=true")) {
                if (apiLocalHelperTemp == null) {
                    apiLocalHelperTemp = new APILocalHelper();
                    apiLocalHelperTemp.setWorkflowTaskSubmissionView(true);
                } else {
                    apiLocalHelperTemp.setWorkflowTaskSubmissionView(true);
                }
                url = url.replace("isWorkFlowTasksFormSubmissionFromAppView=true", "");
                if (url.contains("isWorkFlowTasksFormSubmissionWithoutActionFromAppView=true")) {
                    url = url.replace("isWorkFlowTasksFormSubmissionWithoutActionFromAppView=true", "");
                    apiLocalHelperTemp.setWorkflowTaskSubmissionViewAndShowEditAction(false);
                }
            } else if (url.contains("###table_cell_clicked###")) {
                url = url.replace("###table_cell_clicked###", "");
                if (apiLocalHelperTemp == null) {
                    apiLocalHelperTemp = new APILocalHelper();
                    apiLocalHelperTemp.setWorkflowTaskView(true);
                    apiLocalHelperTemp.setOnRefreshRemoveTillTopAndThenRefresh(true);
                } else {
                    apiLocalHelperTemp.setWorkflowTaskView(true);
                    apiLocalHelperTemp.setOnRefreshRemoveTillTopAndThenRefresh(true);
                }
            } else if (card_in_tab_table_index != -1) {
                if (apiLocalHelperTemp == null) {
                    apiLocalHelperTemp = new APILocalHelper();
                    apiLocalHelperTemp.setCardInTableIndex(card_in_tab_table_index);
                    apiLocalHelperTemp.setOnRefreshRemoveTillTopAndThenRefresh(true);
                } else {
                    apiLocalHelperTemp.setCardInTableIndex(card_in_tab_table_index);
                    apiLocalHelperTemp.setOnRefreshRemoveTillTopAndThenRefresh(true);
                }
            }
        }

        // A final copy so the nested auto-login callback can read the helper.
        final APILocalHelper apiLocalHelperForCallback = apiLocalHelperTemp;

        /*Fetching the data over API, from which we get input_json
        Each variables we pass into this method is important and should be noted
        because it is used for storing as params for next screen which is relevant in backpress context.
        */
        TwigmeAPI.fetch(thisActivity, currentLevel,
                url, method, jsonData, offLineGridFetching,
                apiLocalHelperTemp, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                showScanProgress(false);
                //reset the NoInternetConnection layout
                setLayNoInternetConnectionVisibility(false);
                dismissCustomDialog();
                dismissSnackBar(false);


                // Rebuilt on every success. It stays null unless this is a workflow business and
                // the result carries a helper.
                MainActivity.this.updateCardsParam = null;
                //recheck this is workflow type business
                if (Constants.IS_WORKFLOW_TYPE_BUSINESS && result.getApiLocalHelper() != null) {
                    MainActivity.this.updateCardsParam = new UpdateCardsParam();
                    MainActivity.this.updateCardsParam.setWorkflowTaskView(result.getApiLocalHelper().isWorkflowTaskView());
                    MainActivity.this.updateCardsParam.setWorkflowTaskSubmissionView(result.getApiLocalHelper().isWorkflowTaskSubmissionView());
                    MainActivity.this.updateCardsParam.setWorkflowTaskSubmissionViewAndShowEditAction(result.getApiLocalHelper().isWorkflowTaskSubmissionViewAndShowEditAction());
                    if (result.getApiLocalHelper().getCardInTableIndex() >= 0) {
                        MainActivity.this.updateCardsParam.setTabPageNumber(result.getApiLocalHelper().getCardInTableIndex());
                    }
                    if (result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh()){
                        MainActivity.this.updateCardsParam.setOnRefreshRemoveTillTopAndThenRefresh(result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh());
                    }
                }

                /*offline_grid_fetching tells us wether the data is from online or
                  offline db, and since it false, we fetch online data and display on screen*/
                if (offLineGridFetching == false) {
                    if (Constants.IS_WORKFLOW_TYPE_BUSINESS && result.getApiLocalHelper() != null) {
                        updateCards(result.getResponseText(), samePage, retainState, -1
                                , isSearchFilterSortResult, MainActivity.this.updateCardsParam);
                    } else {
                        updateCards(result.getResponseText(), samePage, retainState, -1
                                , isSearchFilterSortResult, null);
                    }
                } else if (input_json_temp != null && currentLevel == result.getId()
                        && !input_json_temp.contentEquals(result.getResponseText())) {
                    MainActivity.this.snackbar = Snackbar
                            .make(MainActivity.this.coordinatorLayout, getResources().getString(R.string.snack_bar_offline_message), Snackbar.LENGTH_INDEFINITE)
                            .setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // This reads the updateCardsParam field when OK is tapped, not
                                    // when the snackbar was built, so a later fetch that rebuilt
                                    // the field changes what is applied here.
                                    MainActivity.this.updateCards(result.getResponseText(), true, retainState, -1
                                            , isSearchFilterSortResult, MainActivity.this.updateCardsParam);
                                }
                            });
                    // This replaces the LENGTH_INDEFINITE given to make(), so the offer disappears
                    // after 5000 ms.
                    MainActivity.this.snackbar.setDuration(5000);
                    MainActivity.this.snackbar.show();

                }

                setLayNoInternetConnectionVisibility(false);
                stopRefresh();
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                dismissSnackBar(false);
                showScanProgress(false);

                // The error toast is skipped when cached cards are already shown, and also for
                // error code 3, which goes to auto login instead.
                if (input_json_temp == null
                ) {
                    // error code 3 is handled below by logging in again
                    if (result.getErrorCode() != 3) {
                        Utils.showToast(thisActivity, "" + result.getFailureMessage());
                    }
                }

                Log.e("TwigMe", "Unable to fetch cards..");
                Utils.logComplete("" + result.getFailureMessage());

                stopRefresh();

                // If the context list exists, the spinner goes back to the last position that
                // loaded successfully, and the context is marked as not loaded.
                if (contextUserList.size() > 0) {
                    contextIsLoaded = false;
                    if (contextLastSelectedPosition
                            != spinner_context.getSelectedItemPosition()) {
                        spinner_context.setSelection(contextLastSelectedPosition);
                    }
                }

                // The level is stepped back only when the failed fetch was meant to open a new
                // page recorded in history and no cached cards were shown for it. A cached page
                // stays on screen, so its level stays.
                if (input_json_temp==null && samePage == false && do_not_store_in_history == false) {
                    currentLevel--;
                }

                // Error code 3 triggers an automatic login. Its outcome decides whether to reload,
                // show a toast, or leave for a login screen.
                if (result.getErrorCode() == 3) {
                    try {
                        TwigmeAPI.autoLogin(MainActivity.this, new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(final TwigmeAPI.CallResult result) {
                                setLayNoInternetConnectionVisibility(false);

                                // Only on the first screen, with an empty back stack, is a
                                // my-business fetch redrawn from the login response and its theme
                                // checked.
                                if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                                    /*on the first screen, a my-business fetch is shown again
                                    with the response of the new login*/
                                    if (apiLocalHelperForCallback != null && apiLocalHelperForCallback.isFetchForMyBusiness()) {
                                        updateCards(result.getResponseText(), samePage, retainState, -1, false, null);

                                        //checking the theme for this businessTagId
                                        checkForNewTheme(result.getResponseText());
                                    }
                                }

                                // A notification-data fetch reloads whatever page is currently
                                // stored in the static fields.
                                if (apiLocalHelperForCallback != null && apiLocalHelperForCallback.isFetchNotificationData()) {
                                    refresh(currentUrl, currentMethod, currentJsonData, false, false);
                                }

                                stopRefresh();
                            }

                            @Override
                            public void failure(final TwigmeAPI.CallResult result) {

                                // Error code 8 clears the stored authentication and opens
                                // LoginActivity. The username is prefilled from the stored
                                // username, else the email, else the phone, else left empty.
                                if (result.getErrorCode() == 8) {
                                    // Redirect to LoginActivity
                                    TwigmeAPI.Auth
                                            .resetAuthenticationDetails(MainActivity.this);

                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    String userNameOrEmailORPhone = "";
                                    if (Utils.getUsername(MainActivity.this) != null)
                                        userNameOrEmailORPhone = Utils.getUsername(MainActivity.this);
                                    else if (Utils.getUserEmail(MainActivity.this) != null)
                                        userNameOrEmailORPhone = Utils.getUserEmail(MainActivity.this);
                                    else if (Utils.getUserPhone(MainActivity.this) != null)
                                        userNameOrEmailORPhone = Utils.getUserPhone(MainActivity.this);
                                    // These flags clear the task, so back cannot return to this
                                    // screen.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("username", userNameOrEmailORPhone);
                                    intent.putExtra("businessTagID", Constants.BUSINESS_ID);
                                    Utils.showToast(MainActivity.this, String.format(getString(R.string.enterPasswordForBusiness), Utils.getBusinessNameFromMyBusinessListBusiness(MainActivity.this, Constants.BUSINESS_ID)));
                                    StoredData.changePreference(MainActivity.this, Constants.BUSINESS_ID);
                                    startActivity(intent);

                                }
                                else if (Utils.checkUserIsLoggedIn(getApplicationContext())) {
                                    Utils.showToast(getApplicationContext(), null);
                                } else {
                                    Intent i = new Intent(MainActivity.this, AuthenticationActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        });
                    } catch (RuntimeException e) {
                        Log.i("TwigMe_Auth", e.toString());
                        Intent i = new Intent(MainActivity.this, AuthenticationActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                }

                if (input_json_temp != null) {
                    boolean noInternetConnection = false;
                    // A network failure is recognised only by comparing the failure message or the
                    // response text with these two string resources. Changing those strings
                    // changes this detection.
                    if ((result.getFailureMessage() != null && (result.getFailureMessage().equals(getResources().getString(R.string.no_internet_connection_message))
                            || result.getFailureMessage().equals(getResources().getString(R.string.not_connect_to_internet_or_slow))))
                            || (result.getResponseText() != null && (result.getResponseText().equals(getResources().getString(R.string.no_internet_connection_message))
                            || result.getResponseText().equals(getResources().getString(R.string.not_connect_to_internet_or_slow))))) {
                        noInternetConnection = true;
                    }
                    // With cached cards on screen, a network failure only shows the offline
                    // snackbar. The workflow parameters are rebuilt as in success, without the
                    // submission flags.
                    if (noInternetConnection) {
                        MainActivity.this.updateCardsParam = null;
                        //recheck this is workflow type business
                        if (Constants.IS_WORKFLOW_TYPE_BUSINESS && result.getApiLocalHelper() != null) {
                            MainActivity.this.updateCardsParam = new UpdateCardsParam();
                            MainActivity.this.updateCardsParam.setWorkflowTaskView(result.getApiLocalHelper().isWorkflowTaskView());
                            if(result.getApiLocalHelper().getCardInTableIndex() >= 0) {
                                MainActivity.this.updateCardsParam.setTabPageNumber(result.getApiLocalHelper().getCardInTableIndex());
                            }
                            if (result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh()){
                                MainActivity.this.updateCardsParam.setOnRefreshRemoveTillTopAndThenRefresh(result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh());
                            }
                        }
                        createSnackBar(getResources().getString(R.string.snack_bar_offline_message_for_offline_mode), true, 5000);

                    }

                }

                // This branch covers the first screen with nothing cached. It shows the no
                // connection view when there is no message, a network or timeout message, or when
                // the dashboard has already been retried once. The counter is reset so a later
                // failure gets one retry again.
                if (input_json_temp == null && getSupportFragmentManager().getBackStackEntryCount() <= 0
                        && (result.getFailureMessage() == null || (result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.no_internet_connection_message))) || (result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.not_connect_to_internet_or_slow))) || (result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.connection_time_out))) || (reAttemptToShowDashboard>0))) {
                    /*No connection, or the dashboard has already been retried:
                     * reset the retry count and show the no connection view*/
                    reAttemptToShowDashboard = 0;
                    setLayNoInternetConnectionVisibility(true);

                } else if (input_json_temp == null && getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                    /*retry loading the dashboard once*/
                    if (result.getApiLocalHelper() != null && !result.getApiLocalHelper().isFetchForMyBusiness()) {
                        reAttemptToShowDashboard += 1;
                        refresh(Constants.DASHBOARD_URL, "GET", false, false);
                    }

                } else if (input_json_temp == null && getSupportFragmentManager().getBackStackEntryCount() > 0
                        && ((result.getFailureMessage() != null && (result.getFailureMessage().equals(getResources().getString(R.string.no_internet_connection_message))
                        || result.getFailureMessage().equals(getResources().getString(R.string.not_connect_to_internet_or_slow))))
                        || (result.getResponseText() != null && (result.getResponseText().equals(getResources().getString(R.string.no_internet_connection_message))
                        || result.getResponseText().equals(getResources().getString(R.string.not_connect_to_internet_or_slow)))))) {

                    dismissSnackBar(false);
                    try {
                        JSONObject job = new JSONObject();
                        job.put("no_results_pri_text", getResources().getString(R.string.main_screen_no_connectivity_please_check));
                        showNoResultsFound(job.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Despite its name, this registers no receiver. It starts PermissionManagerActivity to ask for
     * fine location access, using request code 204.
     */
    private void registerWifiReceiver() {
        Intent intent = new Intent(thisActivity, PermissionManagerActivity.class);
        intent.putExtra("permissionNames",
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        intent.putExtra("message", getApplicationContext().getResources().getString(R.string.locationAccessForBusinessesServicesEvents));
        startActivityForResult(intent, 204);
    }

    private void registerBluetoothReceiver() {
        //For receiving new Bluetooth's available
        IntentFilter filter = new IntentFilter();
        // The scan receiver gets adapter state changes, found devices, and discovery start and
        // finish.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mBluetoothScanReceiver = new BluetoothScanBroadcastReceiver(this);
        registerReceiver(mBluetoothScanReceiver, filter);
    }

    private void registerBroadcastReceivers() {
        registerBluetoothReceiver();
        registerWifiReceiver();
    }

    private void unregisterBroadcastReceivers() {
        unregisterBluetoothReceiver();
        unregisterWifiReceiver();
    }

    private void unregisterBluetoothReceiver() {
        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That case is only logged.
        try {
            // Unregistering mReceiver
            unregisterReceiver(mBluetoothScanReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

}
