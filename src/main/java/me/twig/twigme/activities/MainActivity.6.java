package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import me.twig.collapsibleToolbar.HeaderView;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.WebViewFragment;
import me.twig.twigme.helpers.RecentlySearchedDbHelper;
import me.twig.twigme.helpers.RecentlyVisitedDbHelper;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

/**
 * Navigation is kept as numbered levels: the per-level maps below are keyed by currentLevel, and
 * each holds the URL, method, body and saved toolbar/context state for one screen. currentLevel
 * and the current request fields are static, so every instance of this activity in the process
 * shares them.
 */
public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
    /**
     * Set by initFetchNearbyTags and cleared by setCurrentLocation, so a location request leads to
     * at most one nearby fetch.
     */
    static boolean locationRefresh;
    private static int currentLevel;
    /**
     * A fresh process starts on the dashboard with a GET and no body.
     */
    private static String currentUrl = Constants.DASHBOARD_URL;
    private static String currentMethod = "GET", currentJsonData = null;
    List<ContextModel> contextUserList = new ArrayList<>();
    public HashMap<String, String> current_context_data = new HashMap<>(), current_floating_button_data = new HashMap<>(), current_bottom_bar_data = new HashMap<>();
    String title;
    Activity thisActivity;
    private String[] searchSuggestions;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    Location myLocation;
    Location mLastLocation;
    LocationManager mlocManager;
    LocationListener mlocListener;
    Toolbar toolbar;
    HeaderView toolbarHeaderView;
    private RecentlySearchedDbHelper recentlySearchedDbHelper;
    private RecentlyVisitedDbHelper recentlyVisitedDbHelper;
    boolean manualScan;
    ApiResponseSource apiResponseSource = new ApiResponseSource();
    private boolean isDashBoard = false;
    private boolean expandBusinessToolbar = false;

    /**
     * Each map is keyed by level number. The context, floating button and bottom bar maps hold the
     * toString() text of the live maps, not the maps themselves.
     */
    private HashMap<Integer, String> url = new HashMap<>(), method = new HashMap<>(), jsonData = new HashMap<>(), levelTitle = new HashMap<>(), levelSubitle = new HashMap<>(), levelContextData = new HashMap<>(), levelContextSelectedIndexData = new HashMap<>(), levelFloatingActionButtonData = new HashMap<>(), levelBottomBarData = new HashMap<>();
    private Spinner spinner_context;
    /**
     * scannedTagIDs and allScannedTagIDs hold each tag at most once; isAlreadyScanned checks only
     * allScannedTagIDs.
     */
    final ArrayList<String> scannedTagIDs = new ArrayList<>();
    final ArrayList<String> allScannedTagIDs = new ArrayList<>();
    private HashMap<Integer, Boolean> refreshLevel = new HashMap<>(), swipeToRefresh=new HashMap<>(),levelDashBoard = new HashMap<>(), levelBusinessExpandToolbar = new HashMap<>();


    private TransparentProgressDialog transparentProgressDialog;


    /**
     * The outgoing screen's state is saved under the current level before the level moves, and the
     * new request is stored after it. Starting at level 2 with createNewLevel true, the title etc.
     * go under 2 and the new url under 3. With false, url, method and jsonData for the current
     * level are overwritten.
     */
    public void setCurrentUrlParameters(String paramCurrentUrl, String paramCurrentMethod, String paramCurrentJsonData, boolean createNewLevel) {
         toolbar=(Toolbar)findViewById(R.id.toolbar);

        toolbarHeaderView =(HeaderView) toolbar.findViewById(R.id.toolbar_header_view);


        // A null title is saved as "" so restoring a level always finds an entry.
        CharSequence sequence = toolbarHeaderView.getTitle();
        if (sequence != null) {
            levelTitle.put(currentLevel, sequence.toString());
        } else {
            levelTitle.put(currentLevel, "");
        }

        sequence = toolbarHeaderView.getSubTitle();
        if (sequence != null) {
            // While a CardNotificationsGroupFragment is showing, a non-null subtitle is not saved,
            // and any subtitle already stored for this level stays.
            if(!(getCurrentFragment() instanceof CardNotificationsGroupFragment)) {
                levelSubitle.put(currentLevel, sequence.toString());
            }
        } else {
            levelSubitle.put(currentLevel, "");
        }

        levelDashBoard.put(currentLevel,isDashBoard);
        levelBusinessExpandToolbar.put(currentLevel,expandBusinessToolbar);

        // Saved as a string snapshot, so later edits to current_context_data do not change what
        // this level restores.
        levelContextData.put(currentLevel, current_context_data.toString());

        // The spinner position is read only when there are context users; otherwise "" marks no
        // selection.
        if (contextUserList.size() > 0) {
            levelContextSelectedIndexData.put(currentLevel, String.valueOf(spinner_context.getSelectedItemPosition()));
        } else {
            levelContextSelectedIndexData.put(currentLevel, "");
        }
        levelFloatingActionButtonData.put(currentLevel, current_floating_button_data.toString());
        levelBottomBarData.put(currentLevel, current_bottom_bar_data.toString());

        MainActivity.currentUrl = paramCurrentUrl;
        MainActivity.currentMethod = paramCurrentMethod;
        MainActivity.currentJsonData = paramCurrentJsonData;

        if (createNewLevel) {
            MainActivity.currentLevel++;
        }
        url.put(MainActivity.currentLevel, MainActivity.currentUrl);
        method.put(MainActivity.currentLevel, MainActivity.currentMethod);
        jsonData.put(MainActivity.currentLevel, MainActivity.currentJsonData);

        // A newly set level starts out not needing a refresh.
        refreshLevel.put(MainActivity.currentLevel, false);
    }




    private void setCurrentSwipeToRefreshStatus(boolean param){
        swipeToRefresh.put(MainActivity.currentLevel, param);
    }

    public void enableSwipeToRefresh(boolean param){
        if(mSwipeRefreshLayout!=null){
            mSwipeRefreshLayout.setEnabled(param);
        }
    }

    /**
     * Treated as a one-shot fix. Updates are removed as soon as one location arrives, under the
     * same permission check used when they were requested.
     */
    public void setCurrentLocation(Location location) {
        myLocation = location;
        mLastLocation = location;

        if(mlocManager!=null) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                mlocManager.removeUpdates(mlocListener);
            }
        }

        // The flag is cleared before fetching, so a second location callback does not trigger a
        // second nearby search.
        if(locationRefresh) {
            locationRefresh = false;
            fetchNearbyTags(new LatLng(this.myLocation.getLatitude(), this.myLocation.getLongitude()),false);
        }
    }

    /**
     * mLastLocation is rebuilt from the given point, with an empty provider name, so it matches
     * the coordinates sent even when they come from the map rather than a device fix.
     */
    public void fetchNearbyTags(LatLng latLng, boolean isTouchRefresh) {
        mLastLocation = new Location("");
        mLastLocation.setLatitude(latLng.latitude);
        mLastLocation.setLongitude(latLng.longitude);
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("lat", latLng.latitude);
            jsonObject.put("lng", latLng.longitude);
            // Fixed search radius sent with every nearby request.
            jsonObject.put("radius", 10);
            refresh(Constants.NEARBY_TAGS_URL, "POST", jsonObject.toString(),isTouchRefresh,false);
        }catch (Exception e){
            Log.e("TwigMe" , ""+ e.getMessage());
        }
    }


    /**
     * Asks for fine location through PermissionManagerActivity; the result comes back under
     * request code 203.
     */
    public void canFetchNearbyTags() {
        Intent accessPermissionIntent = new Intent(thisActivity, PermissionManagerActivity.class);
        accessPermissionIntent.putExtra("permissionNames", new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        accessPermissionIntent.putExtra("message", getApplicationContext().getResources().getString(R.string.locationAccessForBusinessesServicesEvents));
        startActivityForResult(accessPermissionIntent, 203);
    }

    public void initFetchNearbyTags() {
        boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both providers off, the user is sent to system location settings (request code 916)
        // and no request is made.
        if (!gpsEnabled && !networkEnabled) {
            // notify user
            AlertDialog alertDialog = new AlertDialog.Builder(thisActivity)
                    .setTitle(title)
                    .setMessage(getApplicationContext().getResources().getString(R.string.canNotAccessLocationServices))
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();
                                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, 916);
                                }
                            })
                    .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
            alertDialog.setTitle(title);
        } else {
            if(mlocManager!=null) {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    // Network provider only, with 0 ms and 0 m minimums, so the first fix arrives
                    // as soon as possible. setCurrentLocation then removes the listener.
                    mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
                    // The flag and the progress indicator are set only when permission is held;
                    // without it nothing happens and no progress is shown.
                    locationRefresh = true;
                    showScanProgress(true);
                }
            }
        }
    }

    public void canTrackLocation() {
        Intent accessPermissionIntent = new Intent(thisActivity, PermissionManagerActivity.class);
        accessPermissionIntent.putExtra("permissionNames", new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        accessPermissionIntent.putExtra("message", getApplicationContext().getResources().getString(R.string.locationAccessForTrackLocation));
        startActivityForResult(accessPermissionIntent, 207);
    }

    public void initLocationTrack() {
        boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            // notify user
            AlertDialog alertDialog = new AlertDialog.Builder(thisActivity)
                    .setTitle(title)
                    .setMessage(getApplicationContext().getResources().getString(R.string.canNotAccessLocationServices))
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();
                                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, 922);
                                }
                            })
                    .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
            alertDialog.setTitle(title);
        } else {
            Intent intent = new Intent(thisActivity, LTShareLocationActivity.class);

            // Pending share-location action data is used once. After it is put on the intent, it
            // is overwritten with "", and both null and "" count as nothing pending.
            SharedPreferences prefs = getSharedPreferences("SHARE_LOCATION_ACTION_DATA", Context.MODE_PRIVATE);
            String shared_action_data = prefs.getString("SHARE_LOCATION_ACTION_DATA", null);
            if (shared_action_data != null && shared_action_data.length()>0) {
                intent.putExtra("shared_action_data", shared_action_data);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("SHARE_LOCATION_ACTION_DATA", "");
                // commit() writes synchronously, so the value is cleared before the next activity
                // starts.
                editor.commit();
            }
            intent.putExtra("share_location", true);
            startActivity(intent);
            overridePendingTransition(R.anim.enter,R.anim.exit);
        }
    }




    public void searchTags(String searchQuery) {
        // An empty query is not saved or sent; the user gets a toast.
        if (searchQuery.length() > 0) {
            // The query is recorded before the request is built, so it enters history even if
            // sending fails. Suggestions are then reloaded from the database to include it.
            recentlySearchedDbHelper.saveSearchQuery(searchQuery, new Date());

            searchSuggestions = recentlySearchedDbHelper.getAllSearchedQueries().toArray(new String[recentlySearchedDbHelper.getAllSearchedQueries().size()]);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("searchQuery", searchQuery);
                refresh(Constants.SEARCH_URL, "POST", jsonObject.toString(),false,false);
            } catch (Exception e) {
                Log.e("TwigMe" , ""+ e.getMessage());
            }
        } else {
            Utils.showToast(this, getApplicationContext().getResources().getString(R.string.searchQueryCanNotBeEmpty));
        }
    }

    public void showHelp() {
        Intent  intent = new Intent(thisActivity, HelpActivity.class);
        startActivity(intent);

    }
    public void showIdentity(){
        Intent intent = new Intent(thisActivity, ShowIdentityActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter,R.anim.exit);
    }
    public void logout() {
        TwigmeAPI.logout(this, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.youHaveLoggedOut), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(thisActivity, AuthenticationActivity.class);
                // Clearing the task means Back cannot return to this signed-in screen after
                // logout.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                    Utils.showToast(getApplicationContext(), result.getFailureMessage());
            }
        });


    }


    public void removeAllTags(){
        scannedTagIDs.clear();
        allScannedTagIDs.clear();
    }

    /**
     * Null ids are ignored, and a duplicate is not added twice to either list.
     */
    public void addTag(String tagId) {
        if(tagId!=null) {
            if (!scannedTagIDs.contains(tagId)) {
                scannedTagIDs.add(tagId);
            }

            if (!allScannedTagIDs.contains(tagId)) {
                allScannedTagIDs.add(tagId);
            }
        }
    }

    public void addToRecentTags(String tagId) {
        recentlyVisitedDbHelper.insertTag(tagId, new Date());
    }

    public boolean isAlreadyScanned(String tagId) {
        return allScannedTagIDs.contains(tagId);
    }

    public boolean isManualScan(){
        return manualScan;
    }

    public void setManualScan(boolean value){
        manualScan = value;
    }

    /**
     * Synchronized so show and dismiss calls from different callbacks do not interleave on the
     * shared dialog.
     */
    public synchronized void showScanProgressDialog(boolean show) {
        if(show)
            transparentProgressDialog.show();
        else
            transparentProgressDialog.dismiss();
    }

    public synchronized void showScanProgress(boolean show) {
        showScanProgressDialog(show);
    }

    /**
     * The fragment is added on top, not replaced, and pushed on the back stack, so Back returns to
     * the screen under it. commitAllowingStateLoss lets this run after state is saved, but then
     * the transaction can be lost if the activity is recreated.
     */
    public void showWebViewFragment(String url){
        WebViewFragment eventFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        eventFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment,eventFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Two chained calls: log in as the dummy user, then post referer_url to the password
     * interaction. Each failure or exception hides the progress dialog and finishes this activity.
     * An error flag or a null response only shows a toast, and the activity stays open.
     */
    public void setPasswordReset(final String url) {

        TwigmeAPI.loginTwigMeForDummyUser(this, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("referer_url", url);
                    String jsonData = jsonObject.toString();
                    TwigmeAPI.fetch_for_dummy_user(thisActivity, Constants.PASSWORD_INTERACTION, "POST", jsonData, false, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult result) {
                            showScanProgressDialog(false);

                            apiResponseSource.sourceJson = result.getResponseText();
                            if (apiResponseSource.sourceJson != null) {
                                // apiResponseSource is replaced by the parsed response, not
                                // updated in place.
                                apiResponseSource = new Gson().fromJson(apiResponseSource.sourceJson, ApiResponseSource.class);
                                if (apiResponseSource.error) {
                                    showToast(getApplicationContext().getResources().getString(R.string.errorInLoading));
                                } else {
                                    try {
                                        JSONObject jRestultObject = new JSONObject(result.getResponseText());
                                        JSONObject jInteraction = jRestultObject.getJSONObject("interaction");
                                        Intent intent = new Intent(thisActivity, InteractionActivity.class);

                                        // The interaction JSON travels gzipped in the
                                        // INPUT_WIDGETS extra, and the receiving activity has to
                                        // unzip it.
                                        intent.putExtra("INPUT_WIDGETS", Utils.gzip(jInteraction.toString()));

                                        startActivity(intent);
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        finish();
                                    }
                                }
                            }else{
                                showToast(getApplicationContext().getResources().getString(R.string.errorInLoading));
                            }

                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult result) {
                            showScanProgressDialog(false);

                            Utils.logComplete(result.getFailureMessage()+"");
                            Utils.showToast(getApplicationContext(), result.getFailureMessage());

                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showScanProgressDialog(false);

                    finish();
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                showScanProgressDialog(false);

                finish();
            }
        });
    }



    /**
     * Swipe-to-refresh is turned off first. If the JSON fails to parse, the error is only printed:
     * no fragment is shown, and swipe stays off.
     */
    public void showNoResultsFound(String data){
        enableSwipeToRefresh(false);
        try {
            JSONObject jRestultObject = new JSONObject(data);


            // Each optional key that is absent is passed to the fragment as null.
            String bgImgUrl = null;
            if(jRestultObject.has("bgimgurl")){
                bgImgUrl = jRestultObject.getString("bgimgurl");
            }
            String toolbarBgImgUrl = null;
            if(jRestultObject.has("toolbarbgimgurl")){
                toolbarBgImgUrl = jRestultObject.getString("toolbarbgimgurl");
            }
            String toolbarThemeData = null;
            if(jRestultObject.has("toolBarThemeData")){
                toolbarThemeData = jRestultObject.getString("toolBarThemeData");
            }
            String noResultsImgUrl = null;
            if(jRestultObject.has("no_results_img")){
                noResultsImgUrl = jRestultObject.getString("no_results_img");
            }
            String noResultsPriText = null;
            if(jRestultObject.has("no_results_pri_text")){
                noResultsPriText = jRestultObject.getString("no_results_pri_text");
            }
            String noResultsSecText = null;
            if(jRestultObject.has("no_results_sec_text")){
                noResultsSecText = jRestultObject.getString("no_results_sec_text");
            }
            if(jRestultObject.has("orgZviceID")){
                jRestultObject.getString("orgZviceID");
            }
            if(jRestultObject.has("orgZviceID")){
                jRestultObject.getString("orgZviceID");
            }
            String businesstagid = null;
            if(jRestultObject.has("businesstagid")){
                businesstagid = jRestultObject.getString("businesstagid");
            }

            NoResultsFoundFragment eventFragment = new NoResultsFoundFragment();
            Bundle bundle = new Bundle();
            bundle.putString("cardsJson", data);
            bundle.putString("bgimgurl", bgImgUrl);
            bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
            bundle.putString("toolBarThemeData", toolbarThemeData);
            bundle.putString("no_results_img", noResultsImgUrl);
            bundle.putString("no_results_pri_text", noResultsPriText);
            bundle.putString("no_results_sec_text", noResultsSecText);
            // The fragment's orgZviceID argument carries the businesstagid value.
            bundle.putString("orgZviceID", businesstagid);
            eventFragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment,eventFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();

            expandToolBar(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The dialog is built on the supplied context, while the button label comes from this app's
     * resources.
     */
    public void showMessageDialog(Context context, String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
        alertDialog.setTitle(title);
    }


    private void showToast(String message) {
        Toast.makeText(thisActivity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns three states: 1 if NFC is on, 0 if it is off, and -1 if the device has no NFC
     * adapter.
     */
    public int isNfcEnabled(){
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if(adapter  !=  null ) {
            if(adapter.isEnabled())
                return 1;
            else
                return 0;
        } else {
            return -1;
        }
    }
}
