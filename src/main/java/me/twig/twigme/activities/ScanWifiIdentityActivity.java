/*
 * Runs a Wi-Fi scan screen and shows the cards the server returns for the tags found. On resume it
 * asks PermissionManagerActivity for fine location (request 204); when that is granted,
 * onActivityResult registers a receiver for Wi-Fi state and scan-result broadcasts and calls
 * scanWifi, which either turns Wi-Fi on or starts a scan. Tag IDs go into two lists: a per-scan
 * list that startDeviceScan clears and fetchCards sends as "tagIds", and a cumulative list that
 * isAlreadyScanned checks. Card responses flow from fetchCards through updateCards to
 * displayCards, which places a CardsListFragment or a no-results fragment in R.id.fragment.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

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
import me.twig.twigme.receivers.WifiScanIdentityBroadcastReceiver;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanWifiIdentityActivity extends BaseActivity {
	
	private static final String 		TAG 					= "ScanWFActivity";
	private WifiManager 				wifiManager;
	Activity thisActivity;
	MenuItem miActionProgressItem;
	/**
	 * Counts showScanProgress(true) calls not yet matched by false. It is static, so all instances
	 * share it, and onCreate resets it to 0.
	 */
	static int progressBarCount = 0;
	/**
	 * updateCards replaces this with the object Gson parses from each response.
	 */
	ApiResponseSource apiResponseSource = new ApiResponseSource();
	final ArrayList<String> scannedTagIDs = new ArrayList<String>(); // Tags found
																	// in the
																	// current
																	// scan; sent
																	// with card
																	// requests
	final ArrayList<String> allScannedTagIDs = new ArrayList<String>(); // All
																		// tags
																		// found
																		// so far
	FloatingActionsMenu fam;
	/**
	 * Only read and written through isManualScan and setManualScan; it starts as true.
	 */
	boolean manualScan = true;
	Toolbar toolbar;
	WifiScanIdentityBroadcastReceiver mWifiScanReceiver;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The layout must be set before initToolbar, because findViewById needs it.
		setContentView(R.layout.activity_main);
		thisActivity = ScanWifiIdentityActivity.this;
		progressBarCount = 0;


		initToolbar();


		initViews();

		wifiSetup();
	}

	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		

		// Stays null until the menu is inflated, so showScanProgress checks for null before
		// touching it.
		miActionProgressItem = menu.findItem(R.id.action_progress);

		return true;
	}

	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		String expTitle = getIntent().getStringExtra("title");
		// Uses the "title" intent extra, or Constants.APP_NAME when that extra is absent.
		String toolbar_title = (expTitle == null) ? Constants.APP_NAME : expTitle;
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(toolbar_title);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
		toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
	}



	/**
	 * Ends the activity with RESULT_OK and the ID under "zviceid". onActivityResult passes null
	 * here when location access is denied.
	 */
	public void finishActivity(String wifiID) {
		Intent intent = new Intent();
		intent.putExtra("zviceid", wifiID);
	    setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Ignores null. Each list skips IDs it already holds, so both keep first-seen order without
	 * repeats.
	 */
	public void addTag(String tagId) {
		if (tagId != null) {
			if (!scannedTagIDs.contains(tagId)) {
				scannedTagIDs.add(tagId);
			}
			if (!allScannedTagIDs.contains(tagId)) {
				allScannedTagIDs.add(tagId);
			}
		}
	}
	
	/**
	 * Works as a reference count. For example, two shows and one hide leave the count at 1, so the
	 * item stays visible; the second hide brings it to 0 and hides it.
	 */
	public void showScanProgress(boolean show) {
		if(show) {
			if (miActionProgressItem != null) {
				miActionProgressItem.setVisible(true);
			}
			progressBarCount++;
		}
		else {
			progressBarCount--;
			if(progressBarCount <= 0) {
				if (miActionProgressItem != null) {
					miActionProgressItem.setVisible(false);
				}

			}
		}
	}
	
	// Shows no results fragment, replacing existing earlier.
	public void showNoResultsFound() {
		
		// Replaces whatever is in R.id.fragment and adds the change to the back stack, so Back
		// returns to the previous content.
		NoResultsFoundFragment fragment = new NoResultsFoundFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		 transaction.replace(R.id.fragment, fragment);
		
		transaction.addToBackStack(null);
		
		transaction.commit();
	}

	
	
	public void refresh(String url, String method) {
		
		// Always loads as a new page (samePage false), and the request body carries the current
		// per-scan tags.
		fetchCards(false, url, method);
	}
	
	// Fetch Cards
		// args (required): URL, Method
		// args (optional): jsonData for request
		public void fetchCards(final boolean samePage, final String... args) {
			
			// The first two varargs are required; a call with fewer than two throws
			// ArrayIndexOutOfBoundsException.
			final String url    = (String) args[0];
			final String method = (String) args[1];

			JSONObject topJson = new JSONObject();

			String jsonDataStr = null;
			if (args.length > 2) {
				// A caller-supplied body is sent as given, without the scanned tags.
				jsonDataStr = args[2];
			} else {
				try {

					if (scannedTagIDs.size() > 0) {
						// Add scanned tags to the request
						JSONArray tagArray = new JSONArray(scannedTagIDs);
						// With tags {"a","b"} the body becomes
						// {"tagIds":["a","b"],"hideActions":true}. With no tags it is "{}".
						topJson.put("tagIds", tagArray);
						topJson.put("hideActions",true);
					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
				jsonDataStr = topJson.toString();
			}
			TwigmeAPI.fetch(thisActivity, url, method, jsonDataStr, false, new TwigmeAPI.IAPICallback() {
				@Override
				public void success(TwigmeAPI.CallResult callResult) {
					// samePage arrives in updateCards and is used there as retainState.
					updateCards(callResult.getResponseText(), samePage);
				}

				@Override
				public void failure(TwigmeAPI.CallResult callResult) {
					// Appending "" turns a null failure message into the text "null" for the
					// toast.
					Utils.showToast(thisActivity, callResult.getFailureMessage() + "");
					Log.i(TAG,callResult.getFailureMessage());
				}
			});

		}


		public void updateCards(String result, boolean samePage) {
			// Keeps the raw text, returns if it is null, and then parses it with Gson. When the
			// error flag is set, nothing is shown.
			apiResponseSource.sourceJson = result;

			if (apiResponseSource.sourceJson == null) {
				return;
			}
			apiResponseSource = new Gson().fromJson(apiResponseSource.sourceJson, ApiResponseSource.class);
			if (!apiResponseSource.error) {

				if (apiResponseSource.data != null && apiResponseSource.data.elements != null
						&& apiResponseSource.data.elements.size() > 0) {

					// Passes on the raw response text, not the parsed object.
					initializeCards(result, samePage);
				}
				else {
					// Show no results found fragment
					showNoResultsFound();
				}
			}
		}

		/**
		 * Only a count of 1 is handled. With retainState, the fragment already in R.id.fragment is
		 * cast to CardsListFragment and refreshed in place; otherwise a new one gets the JSON as
		 * arguments and replaces the container, on the back stack.
		 */
		public void displayCards(String jsondata, boolean retainState, int cardListCount) {

			
			Log.e("TwigMe", "In displayCards");
			if (cardListCount == 1) {
				
				if (retainState) {
					CardsListFragment fragment = (CardsListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
					
					boolean isFramCached = false;
					fragment.initializeCards(jsondata, true, true, isFramCached);
				}							
				else {
					CardsListFragment fragment = new CardsListFragment();
					Bundle fragmentBundle = new Bundle();
				
					fragmentBundle.putString("cardsJson", jsondata);
					fragmentBundle.putBoolean("retainState", retainState);
					fragmentBundle.putBoolean("samePage", false);
			
					fragment.setArguments(fragmentBundle);
							
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment, fragment);
					
					transaction.addToBackStack(null);
	
					transaction.commit();
				}
			}
		
			}
		
		public void initializeCards(String cardsJson, boolean retainState) {
		
			// Always 1, which is the one count displayCards acts on.
			int cardsListCount = 1;
			displayCards(cardsJson, retainState, cardsListCount);

	}
	
	/**
	 * Checks the cumulative list, so tags from earlier scans still count after startDeviceScan
	 * clears the per-scan list.
	 */
	public boolean isAlreadyScanned(String tagId) {
		// Check against all tags found so far
		if(allScannedTagIDs.contains(tagId))
			return true;
		else
			return false;
	}



	private void initViews() {


	}

	public boolean isManualScan() {
		return manualScan;
	}
	
	public void setManualScan(boolean shouldScanManually) {
		this.manualScan = shouldScanManually;
	}




	private void wifiSetup() {
		
		// Wifi manager used for scanning nearby networks
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
	
	public void scanWifi() {
		// When Wi-Fi is off, this branch only enables it and shows progress; no scan starts here.
		if (!isWifiOn()) {
			if (wifiManager != null) {
				showScanProgress(true);
				wifiManager.setWifiEnabled(true);			
			}
		}
		else {
			startDeviceScan(2);			
		}
	}

	private boolean isWifiOn() {
		// A null manager counts as Wi-Fi off.
		return wifiManager != null && wifiManager.isWifiEnabled();
	}
	
	public void startWifiScan() {
		if (isWifiOn()) {
			// Shows progress only when a scan is actually started. Hiding it is left to a later
			// showScanProgress(false).
			showScanProgress(true);
			wifiManager.startScan();
		}
	}

	// Scan type 2 is a WiFi scan
	public void startDeviceScan(int scanType) {

		// Clears the per-scan tags before any scan type, so the next fetchCards sends only the new
		// results; allScannedTagIDs is kept.
		scannedTagIDs.clear();

		if (scanType == 2) {
			startWifiScan();
		}
	}
	
	/**
	 * Runs on onResume until the receiver is registered. It only asks for fine location through PermissionManagerActivity
	 * (request 204); the receiver is registered in onActivityResult once that is granted.
	 */
	private void registerBroadcastReceivers() {
		
		Intent intent = new Intent(thisActivity,
				PermissionManagerActivity.class);
		intent.putExtra("permissionNames", new String[] { Manifest.permission.ACCESS_FINE_LOCATION });
		intent.putExtra("message", getApplicationContext().getResources()
				.getString(R.string.locationAccessForBusinessesServicesEvents));
		startActivityForResult(intent, 204);
				
	}

	private void unregisterBroadcastReceivers() {
		// The receiver exists only after location was granted, so it may never have been
		// registered.
		if(mWifiScanReceiver != null)
			unregisterReceiver(mWifiScanReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Once the receiver exists, later resumes no longer ask for permission.
		if (mWifiScanReceiver == null)
			registerBroadcastReceivers();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterBroadcastReceivers();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results other than RESULT_OK leave the activity without a receiver and without finishing
		// it.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 204:
				// A missing "result" extra counts as denied.
				boolean fineLocationGranted = data.getBooleanExtra("result", false);
				if (fineLocationGranted)
				{ 
					// Register WiFi receiver for WiFi state changes and scan results
					IntentFilter mIntentFilter = new IntentFilter();
					mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
					mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
					
					// onResume asks for the permission only while there is no receiver, so this is the only one.
					mWifiScanReceiver = new WifiScanIdentityBroadcastReceiver(wifiManager, this);
					registerReceiver(mWifiScanReceiver, mIntentFilter);
					
					// Starts scanning only after registration, so the state-change and scan-result
					// broadcasts reach the receiver.
					scanWifi();
				} else {
					finishActivity(null);
				}
				break;

			}
		}
	}
}
