/*
 * Collects nearby Bluetooth identities and shows the cards the TwigMe API returns for them. On
 * each resume it registers a BluetoothScanIdentityBroadcastReceiver for adapter-state and
 * discovery events, then either starts discovery or asks the adapter to switch on. On pause it
 * cancels discovery and unregisters. addTag gathers tag ids, and fetchCards posts them as a JSON
 * body. updateCards then parses the reply and swaps in either a CardsListFragment or a
 * NoResultsFoundFragment. A static counter keeps the progress spinner visible while overlapping
 * operations are still running.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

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
import me.twig.twigme.receivers.BluetoothScanIdentityBroadcastReceiver;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanBluetoothIdentityActivity extends BaseActivity {

    private static final String TAG = "ScanBTActivity";

    Toolbar toolbar;
    ProgressBar progressBar;
    FloatingActionsMenu fam;
    Activity thisActivity;

    /**
     * Replaced as a whole by each parsed API reply in updateCards.
     */
    ApiResponseSource apiResponseSource = new ApiResponseSource();
    /**
     * Holds tags from the current discovery round only. startDeviceScan empties it, and it is the
     * only list that feeds the request body.
     */
    final ArrayList<String> scannedTagIDs = new ArrayList<>();
    /**
     * Holds every tag seen since the activity was created. Nothing in this activity ever clears
     * it.
     */
    final ArrayList<String> allScannedTagIDs = new ArrayList<>();

    // bluetooth specific variables
    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver mBluetoothScanReceiver;
    /**
     * Records whether the adapter was already on when the activity was created, so
     * turnBluetoothOff leaves an adapter the user had switched on alone.
     */
    private boolean INITIAL_BLUETOOTH_ENABLED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        thisActivity = this;
        // The counter is static and shared by every instance, so it is reset here before any
        // spinner call.
        progressBarCount = 0;

        initToolbar();
        initViews();
        bluetoothSetup();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Setting toolbar as the ActionBar with setSupportActionBar() call
        setSupportActionBar(toolbar);
        // Falls back to the app name when the caller supplies no title extra.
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

    /**
     * Returns the chosen id to the starting activity as the zviceid extra with RESULT_OK, then
     * closes.
     */
    public void finishActivity(String zviceid) {
        Intent intent = new Intent();
        intent.putExtra("zviceid", zviceid);
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Null ids are ignored, and each list keeps at most one copy of an id. For example, adding A,
     * B, A yields [A, B] in both lists.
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
     * Counts nested show and hide calls. Show, show, hide leaves the count at 1 and the spinner
     * visible. Only the hide that brings the count to 0 or below actually hides it.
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

    public void showNoResultsFound() {
        NoResultsFoundFragment fragment = new NoResultsFoundFragment();
        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment);
        // Putting this on the back stack lets the back button return to whatever R.id.fragment
        // held before.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Always builds a new page rather than refilling the current one, with the scanned tags as the
     * body.
     */
    public void refresh(String url, String method) {
        boolean samePage = false;
        fetchCards(samePage, url, method);
    }

    /**
     * p must hold at least the URL and the HTTP method. An optional third entry is a prebuilt JSON
     * body; without it, the body is built from scannedTagIDs.
     */
    public void fetchCards(final boolean samePage, String... p) {

        String url = p[0];
        String method = p[1];
        String jsonData = null;
        JSONObject json = new JSONObject();

        if (p.length > 2) {
            jsonData = p[2];
        } else {

            // With no scanned tags, the body sent is the empty object {}. With tags A and B, it
            // carries tagIds [A, B] and hideActions true.
            if (scannedTagIDs.size() > 0) {
                try {
                    json.put("tagIds", new JSONArray(scannedTagIDs));
                    json.put("hideActions", true);

                } catch (JSONException e) {
                    // A failed put keeps any keys already added, and the request is still sent.
                    e.printStackTrace();
                }
            }
            jsonData = json.toString();
        }

        // The reply arrives asynchronously through the callback. Success goes to updateCards with
        // the samePage value captured here; failure only shows and logs the message.
        TwigmeAPI.fetch(thisActivity, url, method, jsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                updateCards(result.getResponseText(), samePage);
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // Concatenating with an empty string turns a null message into the text null
                // rather than passing null to the toast.
                Utils.showToast(thisActivity, "" + result.getFailureMessage());
                Log.i(TAG, result.getFailureMessage());
            }
        });
    }

    public void updateCards(String json, boolean samePage) {
        // The raw text is stored first so that a null reply returns before Gson parsing.
        apiResponseSource.sourceJson = json;
        if (apiResponseSource.sourceJson == null) {
            return;
        }
        Gson gson = new Gson();
        apiResponseSource = gson.fromJson(apiResponseSource.sourceJson, ApiResponseSource.class);
        // When the reply is flagged as an error, nothing is shown and the current fragment stays
        // in place.
        if (apiResponseSource.error == false) {
            // A reply with no data or an empty element list counts as no results.
            if (apiResponseSource.data != null && apiResponseSource.data.elements != null && apiResponseSource.data.elements.size() > 0) {
                // The raw reply text, not the parsed object, is what the card list receives.
                initializeCards(json, samePage);
            } else {

                showNoResultsFound();
            }
        }
    }

    /**
     * Only mode 1 does anything. With samePage, the fragment already in R.id.fragment is cast to
     * CardsListFragment and refilled in place. Otherwise a new one is built from the JSON with
     * retainState false and swapped in on the back stack.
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
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                break;

            default:
                break;
        }

    }

    public void initializeCards(String cardsJson, boolean samePage) {
        displayCards(cardsJson, samePage, 1);
    }

    private void bluetoothSetup() {
        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (isBluetoothOn()) INITIAL_BLUETOOTH_ENABLED = true;
    }

    public void scanBluetooth() {
        // enable bluetooth if off and start the detection
        if (!isBluetoothOn()) {
            // a null adapter means the device does not support Bluetooth
            if (bluetoothAdapter != null) {
                // This branch only asks the adapter to switch on; no discovery starts from here.
                bluetoothAdapter.enable();
            }
        } else {// Bluetooth already on, start looking for devices
            startDeviceScan(1);
        }
    }

    public void turnBluetoothOff() {
        if (bluetoothAdapter != null)
            if (!INITIAL_BLUETOOTH_ENABLED) { // only turn off bluetooth if it was inactive
                bluetoothAdapter.disable();
            }
    }

    private boolean isBluetoothOn() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void startBluetoothDiscovery() {
        // Skips startDiscovery while a discovery is already running, so the spinner count rises
        // only when a discovery actually starts.
        if (isBluetoothOn() && !bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.startDiscovery();
            showScanProgress(true);
        }
    }

    // scan_filter_value 1 starts a Bluetooth discovery
    public void startDeviceScan(int scan_filter_value) {

        // clear any previous scanned values
        scannedTagIDs.clear();


        // Any value other than 1 just empties the current-round tags without scanning.
        switch (scan_filter_value) {
            case 1:
                startBluetoothDiscovery();
                break;
            default:
                break;
        }
    }

    private void registerBroadcastReceivers() {

        // register Broadcast Receiver for bluetooth scan events
        final IntentFilter filter = new IntentFilter();

        // add the action with which the intent filter will be associated
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Found-device events, discovery start and finish, and adapter state changes all go to one
        // receiver, which is given this activity.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        // associate the intent filter that looks out for actions with the Bluetooth Broadcast Receiver
        // the registerReceiver method allows you to "hook" the broadcast receiver into your application
        // to receive broadcasts
        mBluetoothScanReceiver = new BluetoothScanIdentityBroadcastReceiver(this);
        registerReceiver(mBluetoothScanReceiver, filter);
    }

    private void unregisterBroadcastReceivers() {
        if (bluetoothAdapter != null) {
            // Discovery is cancelled before unregistering so the adapter does not keep scanning
            // while the activity is paused.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        }

        // always unregister Broadcast Receivers onPause
        unregisterReceiver(mBluetoothScanReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before scanBluetooth so it is in place when discovery or the
        // adapter state change begins.
        registerBroadcastReceivers();
        scanBluetooth();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterBroadcastReceivers();
    }
}
