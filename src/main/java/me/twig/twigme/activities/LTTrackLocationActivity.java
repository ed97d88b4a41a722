/*
 * Shows a tracked vehicle on a Google map in one of two modes, chosen by the intent's
 * "isShowOnlyLine" extra. In live mode, onCreate enqueues LTTrackLocationService with the track
 * URL, method and JSON body, and reads the stop (lat, lng, radius) from that body. A local
 * broadcast receiver, registered in onStart, then parses each "data_points" response, drops points
 * that imply too high a speed, and places or animates the vehicle marker; the refresh menu item
 * fetches the same data directly. In line mode, onMapReady hands the "data" extra to processLine,
 * which fills entitiesHashMap; addLines turns it into snap-to-roads requests whose results
 * GetRoadPointsTask draws as polylines and keeps in allSnappedPoints for map-click lookups. The
 * "my stop" item asks the Distance Matrix service for time and distance to the stop, and googleMap
 * is assigned only in onMapReady, so every path that draws assumes the map is ready.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.logger.Log;
import me.twig.twigme.services.LTTrackLocationService;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LTTrackLocationActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    private static final String TAG = "LocationServiceTag";
    Toolbar toolbar;
    Activity thisActivity;
    /**
     * Formatted local time of the latest marker position, written by addMarker and animateMarker
     * and shown as the marker snippet.
     */
    String mLastUpdateTime;
    /**
     * Latest accepted position from parsed data, with the server's "ts" in seconds stored as its
     * time; it stays null until a response holds at least one point and is what the "my stop" menu
     * item measures from. processLine creates it but never sets its coordinates.
     */
    Location mCurrentLocation = null;
    GoogleMap googleMap;
    /**
     * Track request settings from the launching intent; the JSON body is also where onCreate reads
     * the "geoFences" stop.
     */
    String trackUrl, trackUrlMethod, trackUrlJsondata;
    BroadcastReceiver broadcastReceiver;
    /**
     * Vehicle marker; null means the next live update adds a new marker, otherwise the update
     * animates this one. The map-click listener in addLines also reassigns it to the clicked-point
     * marker.
     */
    Marker marker = null;
    /**
     * Snapped points from every road request of the current addLines run, in arrival order;
     * searched by the map-click listener.
     */
    ArrayList<SnappedPoint> allSnappedPoints;
    private TransparentProgressDialog transparentProgressDialog;
    private boolean isShowOnlyLine = false;
    /**
     * Device id to (timestamp to point). A repeated timestamp keeps the first point seen, and
     * addLines empties this map as it consumes it.
     */
    HashMap<String, HashMap<Long, LocationPoint>> entitiesHashMap = new HashMap<>();
    /**
     * Set by the first back press and cleared 2 seconds later by a posted Runnable, so only a
     * second press inside that window leaves.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Raw JSON from the "data" extra in line mode, or null when the extra is absent; read once the
     * map is ready.
     */
    private String plotData;
    /**
     * How many earlier points each new point is compared against in checkIsValidPoint; the intent
     * may override it only with a value from 1 to 10.
     */
    private int checkLastNPoints = 4;


    /**
     * Stop coordinates; 0.0 and 0.0 mean no stop, which turns off the stop marker, camera fitting,
     * camera bearing and the ETA request.
     */
    double destLat = 0.0, destLon = 0.0;
    /**
     * Geofence radius passed to CircleOptions.radius, so it is in meters; a zero radius also hides
     * the stop marker and circle.
     */
    float radius;

    /**
     * A map click selects a snapped point only when it lies closer than this many meters to the
     * click.
     */
    private int checkPlotLocationMinDistance = 500;

    /**
     * Markers placed by map clicks; they are removed before a new one is added, so at most one is
     * on the map at a time.
     */
    private ArrayList<Marker> ploatMarkerArr = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_tracker);
        thisActivity = this;

        // finish() does not return from onCreate, so the remaining setup still runs before the
        // activity closes.
        if (!checkPlayServices()) {
            this.finish();
        }

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView title = toolbar.findViewById(R.id.toolbar_title);
            title.setText(R.string.app_name);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        Intent i = getIntent();
        trackUrl = i.getStringExtra("track_url");
        trackUrlMethod = i.getStringExtra("track_url_method");
        trackUrlJsondata = i.getStringExtra("track_url_jsondata");
        isShowOnlyLine = i.getBooleanExtra("isShowOnlyLine", false);
        // The map loads asynchronously; onMapReady assigns googleMap and, in line mode, starts the
        // plotting.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);



        // Line mode starts no service and builds neither the receiver nor the progress dialog; the
        // options menu that would use the dialog is only inflated in live mode.
        if (isShowOnlyLine) {
            if (i.hasExtra("data")) {
                plotData = i.getStringExtra("data");
            } else {
                plotData = null;
            }

        } else {

            // Out-of-range overrides are ignored: an extra of 12 or 0 leaves the default of 4 in
            // place.
            if (i.hasExtra("checkLastNPoints") && i.getIntExtra("checkLastNPoints", checkLastNPoints) > 0 && i.getIntExtra("checkLastNPoints", checkLastNPoints) <= 10) {
                checkLastNPoints = i.getIntExtra("checkLastNPoints", checkLastNPoints);
            }

            // The service gets the same URL, method and body; onDestroy builds an intent with the
            // same class and category to stop it.
            Intent serviceIntent = new Intent(this, LTTrackLocationService.class);
            serviceIntent.putExtra("track_url", trackUrl);
            serviceIntent.putExtra("track_url_method", trackUrlMethod);
            serviceIntent.putExtra("track_url_jsondata", trackUrlJsondata);
            serviceIntent.addCategory(TAG);
            LTTrackLocationService.enqueueWork(this, serviceIntent);

            // get stop
            try {
                // If the body lacks a "geoFences" object or one of its keys, the exception is
                // printed and destLat and destLon stay 0.0, so every stop-related feature stays
                // off.
                JSONObject data = new JSONObject(trackUrlJsondata);
                JSONObject geoFences = data.getJSONObject("geoFences");
                destLat = geoFences.getDouble("lat");
                destLon = geoFences.getDouble("lng");
                radius = Float.valueOf(geoFences.getString("radius"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Registered in onStart and unregistered in onStop, so service results only reach the
            // map while the activity is visible.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch (action) {
                        case "me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_RECEIVED": {
                            String response = intent.getStringExtra("jsondata");
                            if (response != null) {
                                try {
                                    JSONObject jobj = new JSONObject(response);
                                    // Expected shape: {"error": bool, "data_points": {deviceId:
                                    // [{"ts", "lat", "lon", optional "bear"}, ...]}}.
                                    boolean isError = jobj.getBoolean("error");
                                    if (!isError) {
                                        JSONObject data_points = jobj.getJSONObject("data_points");
                                        Iterator<String> keys = data_points.keys();
                                        // Becomes true once any device array has at least one
                                        // element; if none does, a "no update" toast is shown
                                        // after the loop.
                                        boolean b = false;
                                        while (keys.hasNext()) {
                                            String devid = keys.next();
                                            // Per-device high-water mark: only a point newer than
                                            // the last one processed can move mCurrentLocation or
                                            // be speed-checked; older points are stored as they
                                            // are.
                                            long lasttime = 0;

                                            // A fresh map per response, so each device's entry in
                                            // entitiesHashMap is replaced, not merged.
                                            HashMap<Long, LocationPoint> innerHashMap = new HashMap<>();

                                            try {
                                                JSONArray jArray = (JSONArray) data_points.get(devid);
                                                for(int n =0;n<jArray.length();n++)
                                                {
                                                    b = true;
                                                    JSONObject object = jArray.getJSONObject(n);
                                                    long timestamp = object.getLong("ts");
                                                    double lat = object.getDouble("lat");
                                                    double lon = object.getDouble("lon");
                                                    float bear = 0;
                                                    if (object.has("bear")) {
                                                        // getString also returns a numeric value as text, so
                                                        // "bear" parses whether the server sends a number or
                                                        // a string.
                                                        bear = Float.valueOf(object.getString("bear"));
                                                    }


                                                    boolean isValidPoint = true;
                                                    if (timestamp > lasttime) {
                                                        if (mCurrentLocation == null) {
                                                            mCurrentLocation = new Location("");
                                                        }

                                                        // A point is speed-checked only when at least
                                                        // checkLastNPoints earlier entries exist; with the
                                                        // default 4, indices 0 to 4 are accepted unchecked.
                                                        if ((n > checkLastNPoints)) {
                                                            isValidPoint = checkIsValidPoint(checkLastNPoints, n, jArray);
                                                            if (isValidPoint) {
                                                                mCurrentLocation.setLatitude(lat);
                                                                mCurrentLocation.setLongitude(lon);
                                                                mCurrentLocation.setTime(timestamp);
                                                                mCurrentLocation.setBearing(bear);
                                                            } else {
                                                                // The rejected element is removed and n is stepped
                                                                // back, so the loop next visits the element that
                                                                // shifted into index n and later checks compare only
                                                                // against kept points. lasttime still takes the
                                                                // rejected timestamp below.
                                                                jArray = removePoint(n, jArray);
                                                                n--;
                                                            }

                                                        } else {
                                                            mCurrentLocation.setLatitude(lat);
                                                            mCurrentLocation.setLongitude(lon);
                                                            mCurrentLocation.setTime(timestamp);
                                                            mCurrentLocation.setBearing(bear);
                                                        }

                                                        lasttime = timestamp;

                                                    }

                                                    // The first point for a timestamp wins; a rejected
                                                    // point is never stored.
                                                    if (!innerHashMap.containsKey(timestamp) && isValidPoint) {
                                                        innerHashMap.put(timestamp, new LocationPoint(timestamp, lat, lon, bear));
                                                    }
                                                }

                                                entitiesHashMap.put(devid, innerHashMap);

                                                // One mCurrentLocation and one marker are shared by
                                                // all device keys, so they follow the last newer
                                                // point processed across the whole response.
                                                if (mCurrentLocation != null) {

                                                    LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

                                                    // On the first update the marker is placed and
                                                    // zoomed to level 17, then the stop is drawn and
                                                    // moveCamera fits both; when a stop exists, that fit
                                                    // animation takes over from the zoom.
                                                    if (marker == null) {
                                                        addMarker(mCurrentLocation, devid);
                                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
                                                        addDestinationMarker();
                                                        moveCamera(latLng);
                                                    } else {
                                                        // Later updates glide the existing marker to the new
                                                        // point instead of adding another.
                                                        animateMarker(mCurrentLocation, marker);
                                                    }

                                                }
                                            } catch (JSONException e) {
                                                // Something went wrong!
                                                e.printStackTrace();
                                            }
                                        }
                                        if (!b) {
                                            Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.noLocationUpdateAvailable));
                                        }

                                    }
                                    else
                                    {
                                        Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.errorInGettingLocationData));
                                        return;

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }
                }
            };
            transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
            transparentProgressDialog.setCancelable(false);
        }
    }

    /**
     * Rebuilds the array without the element at index and returns a new array, so the caller must
     * use the return value. The index counts only JSON-object elements, because asList skips the
     * rest.
     */
    public JSONArray removePoint(int index, JSONArray jArray) {

        List<JSONObject> list = asList(jArray);
        list.remove(index);
        JSONArray modified = new JSONArray();
        for (JSONObject x : list) {
            modified.put(x);
        }
        return modified;
    }

    /**
     * Entries that are not JSON objects give null from optJSONObject and are skipped, so the list
     * can be shorter than the array.
     */
    public List<JSONObject> asList(JSONArray jArray) {
        int len = jArray.length();
        ArrayList<JSONObject> result = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            JSONObject obj = jArray.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Computes a speed from point n to each of the checkPoints points before it, as meters from
     * Location.distanceTo divided by the "ts" difference; with "ts" in seconds that is meters per
     * second. The point is valid when at least ceil(0.6 * checkPoints) of those speeds are at most
     * 25.99, about 93.6 km/h. Example: checkPoints 4 needs ceil(2.4) = 3 slow speeds out of 4. The
     * caller keeps n > checkPoints, so index n - checkPoints is at least 1.
     */
    private boolean checkIsValidPoint(int checkPoints, int n, JSONArray data_points) {
        boolean res = true;
        try {

            JSONObject object = data_points.getJSONObject(n);
            double curr_lat = object.getDouble("lat");
            double curr_lon = object.getDouble("lon");
            long curr_time = object.getLong("ts");

            Location currentLoc = new Location("");
            currentLoc.setLatitude(curr_lat);
            currentLoc.setLongitude(curr_lon);

            ArrayList<Float> speeds = new ArrayList<>();
            for (int j1 = n - 1; j1 >= n - checkPoints; j1--) {
                JSONObject object1 = data_points.getJSONObject(j1);
                long timestamp1 = object1.getLong("ts");
                double lat1 = object1.getDouble("lat");
                double lon1 = object1.getDouble("lon");

                Location location1 = new Location("");
                location1.setLatitude(lat1);
                location1.setLongitude(lon1);
                float distanceInMeters = location1.distanceTo(currentLoc);
                // The division is in float: an equal earlier timestamp gives Infinity (or NaN for
                // the same place), and neither passes the 25.99 test, while a later earlier-index
                // timestamp gives a negative speed, which counts as slow.
                float speed = distanceInMeters / (curr_time - timestamp1);
                speeds.add(speed);
            }

            int speedCount = 0;
            double d = checkPoints;
            d = Math.ceil(d * 0.6);
            for (float speed : speeds) {
                if (speed <= 25.99) {
                    speedCount++;
                }
            }
            res = speedCount >= d;
        } catch (Exception e) {
            // A missing key or bad element keeps the point instead of dropping it.
            res = true;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Synchronized toggle for the dialog built in onCreate; it is only reached from the live-mode
     * menu, where that dialog exists.
     */
    public synchronized void showScanProgressDialog(boolean show) {
        if (show) {
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Utils.showToast(this, getApplicationContext().getResources().getString(R.string.fetchingLocationData));
        googleMap = map;
        // setMyLocationEnabled needs a location permission, so the blue-dot layer is turned on
        // only when fine or coarse access is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.setOnInfoWindowClickListener(this);
        // Line mode plots here, not in onCreate, because processLine and addLines draw on
        // googleMap.
        if (isShowOnlyLine) {
            if (plotData != null) {
                processLine(plotData);
            } else {
                Utils.showToast(this, null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a second press 1.5 s after the first exits with the slide animation; a press
        // after 2 s only shows the toast again.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            return;
        }
        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getApplicationContext().getResources().getString(R.string.pressBackAgainToExit), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!isShowOnlyLine) {
            // Line mode gets no menu, so refresh and "my stop" cannot run without the progress
            // dialog, the service data or a stop.
            getMenuInflater().inflate(R.menu.menu_activity_lt_track_location, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // The toolbar's up arrow goes through the same double-press rule as the back key.
                onBackPressed();
                break;
            case R.id.my_stop:
                // Uses whatever position the last live update or refresh left; updateLTStatus
                // handles null and stale fixes.
                updateLTStatus(mCurrentLocation);
                break;
            case R.id.menu_refresh:
                //Refresh your stuff here
                showScanProgressDialog(true);
                // Fetches the same data as the service directly, parsed like the receiver but with
                // three differences: the map is cleared first, the marker is re-added rather than
                // animated, and rejected points stay in jArray, so later points are still compared
                // against them.
                TwigmeAPI.fetch(this, trackUrl, trackUrlMethod, trackUrlJsondata, false, new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult callResult) {
                        showScanProgressDialog(false);
                        String response = callResult.getResponseText();
                        if (response != null) {
                            try {
                                JSONObject jobj = new JSONObject(response);
                                boolean isError = jobj.getBoolean("error");
                                if (!isError) {
                                    // clear() removes the marker, the stop marker, the circle and
                                    // any polylines, which is why addMarker and
                                    // addDestinationMarker draw them again below.
                                    googleMap.clear();
                                    JSONObject data_points = jobj.getJSONObject("data_points");
                                    Iterator<String> keys = data_points.keys();
                                    boolean b = false;
                                    while (keys.hasNext()) {
                                        String devid = keys.next();
                                        long lasttime = 0;

                                        HashMap<Long, LocationPoint> innerHashMap = new HashMap<>();

                                        try {
                                            JSONArray jArray = (JSONArray) data_points.get(devid);
                                            for(int n =0;n<jArray.length();n++)
                                            {
                                                b = true;
                                                JSONObject object = jArray.getJSONObject(n);
                                                long timestamp = object.getLong("ts");
                                                double lat = object.getDouble("lat");
                                                double lon = object.getDouble("lon");
                                                float bear = 0;
                                                if (object.has("bear")) {
                                                    bear = Float.valueOf(object.getString("bear"));
                                                }



                                                boolean isValidPoint = true;
                                                if (timestamp > lasttime) {
                                                    if (mCurrentLocation == null) {
                                                        mCurrentLocation = new Location("");
                                                    }

                                                    if ((n > checkLastNPoints)) {
                                                        isValidPoint = checkIsValidPoint(checkLastNPoints, n, jArray);
                                                        if (isValidPoint) {
                                                            mCurrentLocation.setLatitude(lat);
                                                            mCurrentLocation.setLongitude(lon);
                                                            mCurrentLocation.setTime(timestamp);
                                                            mCurrentLocation.setBearing(bear);
                                                        }

                                                    } else {
                                                        mCurrentLocation.setLatitude(lat);
                                                        mCurrentLocation.setLongitude(lon);
                                                        mCurrentLocation.setTime(timestamp);
                                                        mCurrentLocation.setBearing(bear);
                                                    }

                                                    lasttime = timestamp;

                                                }

                                                if (!innerHashMap.containsKey(timestamp) && isValidPoint) {
                                                    innerHashMap.put(timestamp, new LocationPoint(timestamp, lat, lon, bear));
                                                }
                                            }

                                            entitiesHashMap.put(devid, innerHashMap);

                                            if (mCurrentLocation != null) {

                                                LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

                                                // The marker field is replaced by the new marker;
                                                // the old one was removed by clear() above.
                                                addMarker(mCurrentLocation, devid);
                                                addDestinationMarker();
                                                moveCamera(latLng);

                                            }
                                        } catch (JSONException e) {
                                            // Something went wrong!
                                            e.printStackTrace();
                                        }
                                    }
                                    if (b == false) {
                                        Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.noLocationUpdateAvailable));
                                        return;
                                    }
                                }
                                else
                                {
                                    Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.errorInGettingLocationData));
                                    return;

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult callResult) {
                        showScanProgressDialog(false);
                    }
                });

                break;
        }

        // Every item, including those handled above, also falls through to the superclass handler,
        // whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop so the receiver is registered only between start and stop.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_RECEIVED"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Same class and category as the intent used in onCreate, so the service ends when the
        // activity is destroyed.
        Intent serviceIntent = new Intent(this, LTTrackLocationService.class);
        serviceIntent.addCategory(TAG);
        stopService(serviceIntent);

        super.onDestroy();
    }

    /**
     * Checks if the device supports the Play Services needed for location and maps
     *
     * @return true if it does, false otherwise
     */
    private boolean checkPlayServices() {
        // Any status other than SUCCESS makes this return false; the resolution dialog is shown
        // only when Play Services reports the problem as user-resolvable.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Turns each device's points into snap-to-roads requests. Points are sorted newest first and
     * thinned: a point is kept when its distance from the previous point is 0 or over 30, or on
     * every evrypt-th point, where evrypt = ceil(count / 100). Kept points build a
     * "lat,lon|lat,lon" path, and locationPointsArrayList is kept in the same order so a snapped
     * originalIndex maps back to its point. Both entitiesHashMap and allSnappedPoints start over
     * on each call.
     */
    private void addLines() {
        allSnappedPoints = new ArrayList<>();
        Iterator<Map.Entry<String, HashMap<Long, LocationPoint>>> iterator = entitiesHashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            StringBuilder path = new StringBuilder(1024 * 8); // 8 KB
            Map.Entry<String, HashMap<Long, LocationPoint>> hmEntry = iterator.next();
            HashMap<Long, LocationPoint> sortedHashMap = hmEntry.getValue();

            // The TreeMap copy sorts by timestamp, and its descending view puts the newest point
            // first; removing through that view later touches only the copy.
            Map<Long, LocationPoint> sortedMap = new TreeMap<>(sortedHashMap);
            Map<Long, LocationPoint> descendingMap = ((TreeMap<Long, LocationPoint>) sortedMap).descendingMap();

            Iterator<Map.Entry<Long, LocationPoint>> hmEntryIterator = descendingMap.entrySet().iterator();
            double lastLat = 0;
            double lastLon = 0;
            long lastTime = 0;
            double currentLat = 0;
            double currentLon = 0;
            long currentTime = 0;
            int c = 0, k = 0;
            double ptsize = descendingMap.size();
            // Example: 250 points give evrypt = ceil(2.5) = 3, so every third point is kept
            // besides the distance rules; 80 points give evrypt = 1, so all points are kept. An
            // empty map never enters the loop, so evrypt 0 is never used as a divisor.
            int evrypt = (int) Math.ceil(ptsize / 100);
            ArrayList<LocationPoint> locationPointsArrayList = new ArrayList<>();
            while (hmEntryIterator.hasNext()) {
                c++;
                Map.Entry<Long, LocationPoint> locations = hmEntryIterator.next();
                LocationPoint locationPoint = locations.getValue();
                // A last latitude of 0 marks "no previous point", so the first point is compared
                // with itself.
                if (lastLat == 0) {
                    lastLat = locationPoint.getLatitude();
                    lastLon = locationPoint.getLongitude();
                    lastTime = locationPoint.getTimestamp();
                    currentLat = locationPoint.getLatitude();
                    currentLon = locationPoint.getLongitude();
                    currentTime = locationPoint.getTimestamp();
                } else {
                    currentLat = locationPoint.getLatitude();
                    currentLon = locationPoint.getLongitude();
                    currentTime = locationPoint.getTimestamp();
                }

                // Distance between the previous point visited, kept or not, and this one, as
                // returned by Utils.calculateDistance.
                int distanceInMeters = Utils.calculateDistance(lastLat, lastLon, currentLat, currentLon);

                if (distanceInMeters == 0 || distanceInMeters > 30 || c % evrypt == 0) {
                    k++;
                    // Each roads request carries at most 100 points. On the 101st kept point the
                    // batch is sent, and a new batch is started from the previous point so
                    // consecutive snapped segments join. k restarts at 2 to count that carried-over
                    // point and the current one.
                    if (k > 100) {

                        String path_data = path.toString();
                        if (path_data.length() > 0) {

                            // interpolate=true asks the service to add points along the road
                            // between the inputs; those added points carry no originalIndex.
                            String url = Constants.ROADS_API_HOST + "/v1/snapToRoads?path=" + path_data + "&interpolate=true&key=YOUR_ROADS_API_KEY";
                            Log.e("TwigMe", path_data);

                            // The batch is cloned because locationPointsArrayList is cleared and
                            // refilled right after, while the task reads its points when the
                            // response arrives.
                            ArrayList<LocationPoint> sanppedPointTemp = new ArrayList<>(locationPointsArrayList.size());
                            for (LocationPoint locationPointNew : locationPointsArrayList) {
                                sanppedPointTemp.add(locationPointNew.clone());
                            }

                            MyGoogleRoadAPIParams myGoogleRoadAPIParams = new MyGoogleRoadAPIParams(url, sanppedPointTemp);
                            new GetRoadPointsTask(this).execute(myGoogleRoadAPIParams);
                        }
                        path.delete(0, path.length());
                        locationPointsArrayList.clear();
                        path.append(lastLat);
                        path.append(",");
                        path.append(lastLon);
                        locationPointsArrayList.add(new LocationPoint(lastTime, lastLat, lastLon, 0));
                        k = 2;
                    }
                    // The first point of a batch has no leading "|" separator.
                    if (path.toString().length() == 0) {
                        path.append(locationPoint.getLatitude());
                        path.append(",");
                        path.append(locationPoint.getLongitude());
                    } else {
                        path.append("|");
                        path.append(locationPoint.getLatitude());
                        path.append(",");
                        path.append(locationPoint.getLongitude());
                    }

                    locationPointsArrayList.add(locationPoint);
                }


                // Removes the entry from the sorted copy only; the device's inner HashMap is
                // dropped below with its key.
                hmEntryIterator.remove();

                lastLat = currentLat;
                lastLon = currentLon;
                lastTime = currentTime;

            }
            // Sends the last, partly filled batch of this device; a fresh list is made for each
            // device, so it is passed without cloning.
            String path_data = path.toString();
            if (path_data.length() > 0) {

                String url = Constants.ROADS_API_HOST + "/v1/snapToRoads?path=" + path_data + "&interpolate=true&key=YOUR_ROADS_API_KEY";
                Log.e("TwigMe", path_data);

                MyGoogleRoadAPIParams myGoogleRoadAPIParams = new MyGoogleRoadAPIParams(url, locationPointsArrayList);
                new GetRoadPointsTask(this).execute(myGoogleRoadAPIParams);
            }

            // Removing each device after it is sent leaves entitiesHashMap empty when the loop
            // ends.
            iterator.remove();
        }

        // A click first finds the nearest snapped point within checkPlotLocationMinDistance, then
        // the nearest snapped point with an originalIndex, which is the only kind with a
        // timestamp. The marker goes at the first point but is titled with the second point's
        // time.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {


                if (allSnappedPoints != null) {
                    SnappedPoint nearByPoint = getSnapPointFromCurrentLocation(latLng);
                    if(nearByPoint!=null)
                    {
                        SnappedPoint nearOriginalIndexPoint = getNearOriginalIndexPointFromNearByPoint(new LatLng(nearByPoint.getLocation().getLatitude(),nearByPoint.getLocation().getLongitude()));
                        if (nearOriginalIndexPoint != null) {


                            Location location = new Location("");
                            location.setLatitude(nearByPoint.getLocation().getLatitude());
                            location.setLongitude(nearByPoint.getLocation().getLongitude());
                            for (Marker plotMarker:ploatMarkerArr
                            ) {
                                plotMarker.remove();
                            }
                            ploatMarkerArr.clear();
                            // The stored timestamp is in seconds, so it is multiplied by 1000,
                            // formatted as UTC and then converted to local time for the title.
                            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            f.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String dateStr = f.format(new Date(Long.parseLong(nearOriginalIndexPoint.getTimestamp()) * 1000));

                            LatLng current = new LatLng(location.getLatitude(), location.getLongitude());
                            MarkerOptions markerOptions = new MarkerOptions().position(current).title(Utils.convertUTCTimeToLocalTime("yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy hh:mm:ss a", dateStr)).icon(BitmapDescriptorFactory
                                    .fromResource(R.mipmap.marker_school_bus)).anchor(0.5f, 0.5f);
                            // The click marker also becomes the field marker, so a following live
                            // update would animate this marker.
                            marker = googleMap.addMarker(markerOptions);
                            marker.showInfoWindow();
                            ploatMarkerArr.add(marker);
                        }
                    }

                }
            }
        });
    }

    /**
     * Linear scan with -1 meaning "nothing found yet"; only points with an originalIndex are
     * considered and there is no distance limit. Returns null when no point has one.
     */
    private SnappedPoint getNearOriginalIndexPointFromNearByPoint(LatLng currentLocation) {
        SnappedPoint closestSnappedPoint = null;
        float distanceInMeters = -1.0f;

        for (SnappedPoint snappedPoint : allSnappedPoints) {

            if (snappedPoint.getOriginalIndex() != null) {

                Location targetLocation = new Location("targetLocation");//provider name is unecessary
                targetLocation.setLatitude(snappedPoint.getLocation().getLatitude());
                targetLocation.setLongitude(snappedPoint.getLocation().getLongitude());

                Location currentLoc = new Location("currentLocation");//provider name is unecessary
                currentLoc.setLatitude(currentLocation.latitude);
                currentLoc.setLongitude(currentLocation.longitude);
                float distanceInMetersNew = targetLocation.distanceTo(currentLoc);

                if (distanceInMeters == -1 || distanceInMeters > distanceInMetersNew) {
                    closestSnappedPoint = snappedPoint;
                    distanceInMeters = distanceInMetersNew;

                }
            }

        }

        return closestSnappedPoint;
    }

    /**
     * Same nearest-point scan as above over every snapped point, including interpolated ones, but
     * limited to points closer than checkPlotLocationMinDistance; returns null when none is that
     * close.
     */
    private SnappedPoint getSnapPointFromCurrentLocation(LatLng currentLocation) {
        SnappedPoint closestSnappedPoint = null;
        float distanceInMeters = -1.0f;

        for (SnappedPoint snappedPoint : allSnappedPoints) {


            Location targetLocation = new Location("targetLocation");//provider name is unecessary
            targetLocation.setLatitude(snappedPoint.getLocation().getLatitude());
            targetLocation.setLongitude(snappedPoint.getLocation().getLongitude());

            Location currentLoc = new Location("currentLocation");//provider name is unecessary
            currentLoc.setLatitude(currentLocation.latitude);
            currentLoc.setLongitude(currentLocation.longitude);
            float distanceInMetersNew = targetLocation.distanceTo(currentLoc);

            if (distanceInMetersNew < checkPlotLocationMinDistance) {
                if (distanceInMeters == -1 || distanceInMeters > distanceInMetersNew) {
                    closestSnappedPoint = snappedPoint;
                    distanceInMeters = distanceInMetersNew;

                }
            }


        }

        return closestSnappedPoint;
    }

    /**
     * Location time holds the server "ts" in seconds, so it is multiplied by 1000 for Date and
     * then formatted with the default time format. The marker is flat and rotated by the point's
     * bearing, and the new marker replaces the field without removing any earlier one.
     */
    private void addMarker(Location location, String deviceid) {
        long tstamp = location.getTime() * 1000;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date(tstamp));

        LatLng current = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions().position(current).title(deviceid).snippet(mLastUpdateTime).icon(BitmapDescriptorFactory
                .fromResource(R.mipmap.marker_school_bus)).anchor(0.5f, 0.5f).flat(true).rotation(location.getBearing());
        marker = googleMap.addMarker(markerOptions);

        // Turn the camera bearing from the stop towards the vehicle.
        updateCameraBearing(location);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Clicking the info window only hides it again.
        marker.hideInfoWindow();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Moves an existing marker from its current position to the new point over 20 seconds, turning
     * it the short way round. If the new point arrives mid-animation, the start is wherever the
     * marker is drawn at that moment. Does nothing when marker is null.
     */
    public void animateMarker(Location location, final Marker marker) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(location.getLatitude(), location.getLongitude());
            final float startRotation = marker.getRotation();

            Location l2 = new Location("");
            l2.setLatitude(location.getLatitude());
            l2.setLongitude(location.getLongitude());

            Location l3 = new Location("");
            l3.setLatitude(startPosition.latitude);
            l3.setLongitude(startPosition.longitude);
            float bnng = 0;
            // A bearing of 0 is taken as "not reported", and the heading is computed from the old
            // position to the new one; Location.bearingTo can return a negative value down to
            // -180.
            if (location.getBearing() == 0) {
                bnng = l3.bearingTo(l2);
            } else {
                bnng = location.getBearing();
            }

            final float bearing = bnng;

            long tstamp = location.getTime() * 1000;
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date(tstamp));
            marker.setSnippet(mLastUpdateTime);

            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(20000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        // Exceptions in a frame update are ignored, so a failed frame does not end
                        // the animation.
                        marker.setRotation(computeRotation(v, startRotation, bearing));
                    } catch (Exception ex) {
                    }
                }
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // After the move, the camera fits the vehicle and the stop; with no stop,
                    // moveCamera does nothing, so the camera zooms to the vehicle at level 17
                    // instead.
                    moveCamera(endPosition);
                    if (destLat == 0.0 && destLon == 0.0) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(endPosition, 17f));
                    }
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationStart(Animator arg0) {
                }
            });
            valueAnimator.start();
        }
    }

    // Interpolates the rotation from start to end along the shorter direction
    private static float computeRotation(float fraction, float start, float end) {
        // Example: start 350, end 10 gives -340, then (−340 + 360) % 360 = 20, so the turn is 20
        // degrees clockwise; at fraction 0.5 the result is (10 + 350 + 360) % 360 = 0. Start 10,
        // end 350 gives 340, which is over 180, so the turn becomes -20.
        float normalizeEnd = end - start; // rotate start to 0
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }

    /**
     * Computes positions between two points for the marker animation.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng from, LatLng to);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is interpolated linearly; longitude uses a signed delta that is kept
                // within 180 degrees.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // Example: from 179 to -179 the delta -358 becomes 2, so halfway is 180, which
                    // LatLng normalizes to -180.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    private void addDestinationMarker() {
        // All three values must be non-zero; the stop marker and its circle are drawn together or
        // not at all.
        if (destLat != 0.0 && destLon != 0.0 && radius != 0.0) {
            LatLng latLng = new LatLng(destLat, destLon);
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(getApplicationContext().getResources().getString(R.string.myStop)).icon(BitmapDescriptorFactory
                    .fromResource(R.mipmap.marker_my_stop));
            googleMap.addMarker(markerOptions);

            // The circle radius is in meters, and the fill color adds an alpha byte to the stroke
            // color so the area stays translucent.
            googleMap.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(radius)
                    .strokeWidth(3f)
                    .strokeColor(Color.parseColor("#009640"))
                    .fillColor(Color.parseColor("#26009640")));
        }
    }

    /**
     * Animates the camera to a box holding both the stop and latLng, with 150 px padding on each
     * side; without a stop the camera is left as it is.
     */
    private void moveCamera(LatLng latLng) {
        if (destLat != 0.0 && destLon != 0.0) {
            LatLng latLng1 = new LatLng(destLat, destLon);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(latLng1);
            builder.include(latLng);
            LatLngBounds bounds = builder.build();
            int padding = 150;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            googleMap.animateCamera(cu);
        }
    }

    /**
     * Turns the camera to the bearing from the stop towards the vehicle, keeping the current
     * target, zoom and tilt; returns early without a stop or a map.
     */
    private void updateCameraBearing(Location currLoc) {
        if (destLat != 0.0 && destLon != 0.0) {
            Location destLoc = new Location("");
            destLoc.setLatitude(destLat);
            destLoc.setLongitude(destLon);
            if (googleMap == null) return;
            float bearing = destLoc.bearingTo(currLoc);
            CameraPosition oldPos = googleMap.getCameraPosition();

            CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).build();

            // animate the change
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
        }
    }

    /**
     * Shows toasts for a missing stop or missing position, and requests an ETA only when both
     * exist and the fix is recent.
     */
    private void updateLTStatus(Location currLoc) {

        if (destLat == 0.0 && destLon == 0.0) {
            Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.setYourStop));
        }
        if (currLoc == null) {
            Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.noLocationUpdateAvailable));
        }

        if(destLat != 0.0 && destLon != 0.0 && currLoc != null) {
            String lat_from = Double.toString(currLoc.getLatitude());
            String lon_from = Double.toString(currLoc.getLongitude());
            String lat_to = Double.toString(destLat);
            String lon_to = Double.toString(destLon);

            // The fix time is in seconds; adding 3 minutes in milliseconds sets the freshness
            // limit. Example: fix at 1,000 s gives 1,180,000 ms, so any later current time counts
            // as stale.
            long timeStamp = currLoc.getTime() * 1000;
            timeStamp += 3 * 60 * 1000; // To add 3 mins
            long currentTime = new Date().getTime();

            if (currentTime > timeStamp) {
                Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.noLocationUpdateAvailable));
                return;
            } else {
                // Because stale fixes return above, departure_time (fix time plus 180 s) is never
                // earlier than now, which traffic-based Distance Matrix requests need.
                String url = Constants.DISTANCE_MATRIX_API_HOST + "/maps/api/distancematrix/json?origins=" + lat_from + "," + lon_from + "&destinations=" + lat_to + "," + lon_to + "&departure_time=" + (timeStamp / 1000) + "&traffic_model=best_guess&key=YOUR_DISTANCE_MATRIX_API_KEY";
                new GetDistanceMatrixTask(this).execute(url);
            }
        }

    }

    /**
     * Parses the line-mode JSON like the live receiver, with the same speed filter and removal of
     * rejected points, but only fills entitiesHashMap. After each device key it calls addLines for
     * the points gathered so far and zooms to the first point read, at level 14.
     */
    private void processLine(final String plotData) {
        try {

            // Starts from an empty map so only this data is plotted.
            entitiesHashMap = new HashMap<>();

            JSONObject data_points = new JSONObject(plotData).getJSONObject("data_points");
            Iterator<String> keys = data_points.keys();
            Double latFirst=null, lonFirst=null;
            boolean b = false;
            while (keys.hasNext()) {
                String devid = keys.next();
                long lasttime = 0;

                HashMap<Long, LocationPoint> innerHashMap = new HashMap<>();
                try {

                    JSONArray jArray = (JSONArray) data_points.get(devid);
                    for(int n =0;n<jArray.length();n++)
                    {
                        b = true;
                        JSONObject object = jArray.getJSONObject(n);
                        long timestamp = object.getLong("ts");
                        double lat = object.getDouble("lat");
                        double lon = object.getDouble("lon");
                        float bear = 0;
                        if (object.has("bear")) {
                            bear = Float.valueOf(object.getString("bear"));
                        }

                        // Records the first point of the first device that has any, used for the
                        // camera target after plotting.
                        if (latFirst == null) {
                            latFirst = lat;
                        }
                        if (lonFirst == null) {
                            lonFirst = lon;
                        }

                        boolean isValidPoint = true;
                        if (timestamp > lasttime) {
                            if (mCurrentLocation == null) {
                                mCurrentLocation = new Location("");
                            }

                            if ((n > checkLastNPoints)) {
                                isValidPoint = checkIsValidPoint(checkLastNPoints, n, jArray);
                                if (!isValidPoint) {
                                    jArray = removePoint(n, jArray);
                                    n--;
                                }
                            }

                            lasttime = timestamp;
                        }

                        if (!innerHashMap.containsKey(timestamp) && isValidPoint) {
                            innerHashMap.put(timestamp, new LocationPoint(timestamp, lat, lon, bear));
                        }

                    }

                    entitiesHashMap.put(devid, innerHashMap);
                } catch (Exception e) {
                    // Something went wrong!
                    e.printStackTrace();
                }

                // b stays true once any device has points, so the toast appears only while no
                // points have been read yet; addLines runs once per device key and consumes that
                // device's entry.
                if (!b) {
                    Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.noLocationUpdateAvailable));
                }else {
                    addLines();
                    LatLng latLngFirst = new LatLng(latFirst, lonFirst);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngFirst, 14f));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A tracked point with a timestamp in seconds. Gson also fills latitude and longitude by field
     * name from each snapped point's "location" object.
     */
    private class LocationPoint implements Cloneable {
        long timestamp;
        double latitude;
        double longitude;
        float bearing;

        public LocationPoint(long timestamp, double latitude, double longitude, float bearing) {
            this.timestamp = timestamp;
            this.latitude = latitude;
            this.longitude = longitude;
            this.bearing = bearing;
        }

        @Override
        protected LocationPoint clone() {
            try {
                return (LocationPoint) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);  // Can't happen
            }
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public float getBearing() {
            return bearing;
        }

        public void setBearing(float bearing) {
            this.bearing = bearing;
        }
    }

    /**
     * Fetches the Distance Matrix response off the main thread and shows the ETA and remaining
     * distance in a dialog. The progress dialog is shown before the request and dismissed after
     * it, whatever the result.
     */
    private class GetDistanceMatrixTask extends AsyncTask<String, String, String> {
        boolean success = false;
        Activity parentActivity;

        public GetDistanceMatrixTask(Activity parentActivity) {
            this.parentActivity = parentActivity;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            transparentProgressDialog.show();
        }

        /**
         * Plain GET with a 10-second connect timeout; on any exception it logs, returns null and
         * leaves success false, so onPostExecute shows nothing.
         */
        protected String doInBackground(String... uri) {

            StringBuffer retval = new StringBuffer();
            String url = uri[0];
            HttpURLConnection urlConnection = null;
            try {
                URL urlRoad = new URL(url);
                urlConnection = (HttpURLConnection) urlRoad
                        .openConnection();
                urlConnection.setConnectTimeout(10000);
                urlConnection.connect();

                InputStream inStream;

                inStream = new BufferedInputStream(urlConnection
                        .getInputStream());
                retval = readStream(inStream);

                success = true;
            } catch (Exception e) {
                // Error calling the rest api
                Log.e("GetRoadPointsTask Error: ", e.getMessage());
                return null;
            } finally {
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }
            Log.e("Result", retval.toString());
            return retval.toString();
        }


        protected void onPostExecute(String result) {
            transparentProgressDialog.dismiss();
            // Only a successful request shows the dialog. A JSON error or a response without
            // rows shows no dialog.
            if (success) {
                JSONObject json_data = null;
                JSONArray rows = null;
                long dist = 0, dura = 0, distance = 0, duration = 0;
                try {

                    json_data = new JSONObject(result);
                    rows = (JSONArray) json_data.get("rows");
                    if (rows.length() == 0) {
                        return;
                    }

                    // Sums distance (meters) and duration_in_traffic (seconds) over every element;
                    // with one origin and one destination there is a single element. An element
                    // without duration_in_traffic throws and ends the method without a dialog.
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject json_element = rows.getJSONObject(i);
                        JSONArray jsonArray = json_element.getJSONArray("elements");

                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject json_data1 = jsonArray.getJSONObject(j);
                            JSONObject json_distance = json_data1.getJSONObject("distance");
                            JSONObject json_duration = json_data1.getJSONObject("duration_in_traffic");
                            distance = json_distance.getLong("value");
                            dist += distance;
                            duration = json_duration.getLong("value");
                            dura += duration;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // Example: 4000 seconds gives h = 1, left = 400, m = 6, so hours and minutes are
                // shown; under 3600 seconds only minutes are shown.
                int totalDurationIntValue = (int) dura;
                int h = totalDurationIntValue / 3600;
                int left = totalDurationIntValue - h * 3600;
                int m = left / 60;
                String  strEta ;
                if (h == 0) {
                    strEta = getApplicationContext().getResources().getString(R.string.ETA) + Integer.toString(m) + getApplicationContext().getResources().getString(R.string.mins);

                } else {
                    strEta = getApplicationContext().getResources().getString(R.string.ETA) + Integer.toString(h) + getApplicationContext().getResources().getString(R.string.hours) + Integer.toString(m) + getApplicationContext().getResources().getString(R.string.mins);
                }
                // Integer division truncates: 12,345 meters shows as 12 km.
                String  strRd = getApplicationContext().getResources().getString(R.string.remainingDistance) + Long.toString(dist / 1000) + getApplicationContext().getResources().getString(R.string.km);

                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                LayoutInflater inflater = LayoutInflater.from(parentActivity);
                View alertDialogView = inflater.inflate(R.layout.custom_dialog_lt, null);
                TextView lt_eta = (TextView) alertDialogView.findViewById(R.id.lt_eta);
                TextView lt_rd = (TextView) alertDialogView.findViewById(R.id.lt_rd);
                builder.setView(alertDialogView);
                lt_eta.setText(strEta);
                lt_rd.setText(strRd);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                    }
                });

                AlertDialog dlgAlert = builder.create();
                dlgAlert.show();
            }

        }


        /**
         * Lines are joined without newline characters, which JSON parsing does not need.
         */
        private StringBuffer readStream(InputStream in) throws IOException {
            StringBuffer outStr = new StringBuffer();
            String line;
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                outStr.append(line);
            }
            return outStr;
        }
    }

    /**
     * Sends one snap-to-roads batch off the main thread and draws the result as its own blue
     * geodesic polyline. Batches that follow each other share their join point.
     */
    private class GetRoadPointsTask extends AsyncTask<MyGoogleRoadAPIParams, String, MyGoogleRoadAPIResponse> {
        boolean success = false;
        Activity parentActivity;

        public GetRoadPointsTask(Activity parentActivity) {
            this.parentActivity = parentActivity;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the raw body paired with the batch points sent, so each originalIndex in the
         * response can be mapped back to a point; on failure it returns null with success false.
         */
        protected MyGoogleRoadAPIResponse doInBackground(MyGoogleRoadAPIParams... uri) {
            StringBuffer retval = new StringBuffer();
            String url = uri[0].getUrl();
            HttpURLConnection urlConnection = null;
            try {
                URL urlRoad = new URL(url);
                urlConnection = (HttpURLConnection) urlRoad
                        .openConnection();
                urlConnection.setConnectTimeout(10000);
                urlConnection.connect();


                InputStream inStream;

                inStream = new BufferedInputStream(urlConnection
                        .getInputStream());
                retval = readStream(inStream);

                success = true;
            } catch (Exception e) {
                // Error calling the rest api
                Log.e("GetRoadPointsTask Error: ", e.getMessage());
                return null;
            } finally {
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }
            return new MyGoogleRoadAPIResponse(retval.toString(), uri[0].getLocationPoints());
        }


        private StringBuffer readStream(InputStream in) throws IOException {
            StringBuffer outStr = new StringBuffer();
            String line;
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                outStr.append(line);
            }
            return outStr;
        }

        protected void onPostExecute(MyGoogleRoadAPIResponse result) {
            if (success) {
                Gson gson = new Gson();
                SnappedPoints snappedPoints = gson.fromJson(result.getSnappedPoints(), SnappedPoints.class);
                PolylineOptions polylineOptions = new PolylineOptions().width(10).color(Color.BLUE).geodesic(true);
                // A body without a "snappedPoints" array still adds an empty polyline below.
                if (snappedPoints.getSnappedPoints() != null) {
                    for (SnappedPoint snappedPoint : snappedPoints.getSnappedPoints()) {
                        LatLng latLng = new LatLng(snappedPoint.getLocation().getLatitude(), snappedPoint.getLocation().getLongitude());
                        if (snappedPoint.getOriginalIndex() != null) {
                            // originalIndex is an index into the batch that was sent, so the
                            // snapped point takes that input's timestamp; points the service added
                            // have no index and no timestamp.
                            LocationPoint locationPoint = result.getLocationPoints().get(Integer.parseInt(snappedPoint.getOriginalIndex()));
                            snappedPoint.setTimestamp(String.valueOf(locationPoint.getTimestamp()));
                        }
                        // Appended to the list that addLines most recently created, which the
                        // map-click lookups search.
                        allSnappedPoints.add(snappedPoint);
                        polylineOptions.add(latLng);
                    }
                }
                googleMap.addPolyline(polylineOptions);

            }

        }
    }

    /**
     * Carries the raw snap-to-roads body together with the batch points it answers.
     */
    private class MyGoogleRoadAPIResponse {
        String snappedPoints;
        ArrayList<LocationPoint> locationPoints;

        public MyGoogleRoadAPIResponse(String snappedPoints, ArrayList<LocationPoint> locationPoints) {
            this.snappedPoints = snappedPoints;
            this.locationPoints = locationPoints;
        }

        public String getSnappedPoints() {
            return snappedPoints;
        }

        public void setSnappedPoints(String snappedPoints) {
            this.snappedPoints = snappedPoints;
        }

        public ArrayList<LocationPoint> getLocationPoints() {
            return locationPoints;
        }

        public void setLocationPoints(ArrayList<LocationPoint> locationPoints) {
            this.locationPoints = locationPoints;
        }
    }

    /**
     * Request input for GetRoadPointsTask: the full request URL and the batch in path order.
     */
    private class MyGoogleRoadAPIParams {
        String url;
        ArrayList<LocationPoint> locationPoints;

        public MyGoogleRoadAPIParams(String url, ArrayList<LocationPoint> locationPoints) {
            this.url = url;
            this.locationPoints = locationPoints;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public ArrayList<LocationPoint> getLocationPoints() {
            return locationPoints;
        }

        public void setLocationPoints(ArrayList<LocationPoint> locationPoints) {
            this.locationPoints = locationPoints;
        }
    }

    /**
     * Gson target for the top-level "snappedPoints" array of the snap-to-roads response; the array
     * stays null when the key is missing.
     */
    private class SnappedPoints implements Serializable {
        SnappedPoint[] snappedPoints;

        public SnappedPoint[] getSnappedPoints() {
            return snappedPoints;
        }

        public void setSnappedPoints(SnappedPoint[] snappedPoints) {
            this.snappedPoints = snappedPoints;
        }
    }

    /**
     * One snapped point: its location and originalIndex come from the response, with originalIndex
     * kept as a string and null for added points, while timestamp is copied in GetRoadPointsTask
     * from the matching batch point, in seconds.
     */
    private class SnappedPoint implements Serializable {
        LocationPoint location;
        String originalIndex;
        String timestamp;

        public LocationPoint getLocation() {
            return location;
        }

        public void setLocation(LocationPoint location) {
            this.location = location;
        }

        public String getOriginalIndex() {
            return originalIndex;
        }

        public void setOriginalIndex(String originalIndex) {
            this.originalIndex = originalIndex;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }

}
