package me.twig.twigme.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.receivers.LocationTrackingOffAlarmReceiver;
import me.twig.twigme.threads.SyncWorkerThread;

/**
 * Shares this device's location: each fix is sent to the sharing action's URL on a
 * SyncWorkerThread (type 2, so a fix that cannot be sent is kept for SyncDataService).
 *
 * Started with "shared_action_data", the SHARE_LOCATION action's JSON
 * {"share_location":true,"startUrl":...,"startMethod":...,"data":...}; each fix is sent as the
 * action's data object with "lat", "lng", "bear" and "ts" (seconds) added. Sharing goes on until
 * the service is stopped or started with "stopService" true, which LocationTrackingOffAlarmReceiver
 * does when the sharing period ends.
 */
public class LTShareLocationService extends Service implements LocationListener, SyncWorkerThread.Callback
{
    private static final String TAG = "TwigMe";
    /**
     * Shortest time between two fixes, as LTTrackLocationService polls.
     */
    private static final int SHARE_INTERVAL = 20 * 1000; // 20 seconds

    private LocationManager locationManager;
    private LocalBroadcastManager broadcastManager;
    private SyncWorkerThread shareLocationWorkerThread;
    private String shareUrl;
    private String shareMethod;
    private String shareData;

    @Override
    public void onCreate()
    {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null || intent.getBooleanExtra("stopService", false))
        {
            Log.e(TAG, "LTShareLocationService stop");
            stopSharing();
            if (intent != null)
            {
                LocationTrackingOffAlarmReceiver.completeWakefulIntent(intent);
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!readSharedAction(intent.getStringExtra("shared_action_data")) || !startSharing())
        {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Restarted with the same action if the system ends the service while sharing.
        return START_REDELIVER_INTENT;
    }

    /**
     * Reads url, method and data of the sharing action; false when there is no url.
     */
    private boolean readSharedAction(String sharedActionData)
    {
        if (sharedActionData == null || sharedActionData.length() == 0)
        {
            Log.e(TAG, "LTShareLocationService: no shared_action_data");
            return false;
        }
        try
        {
            JSONObject action = new JSONObject(sharedActionData);
            shareUrl = action.isNull("startUrl") ? null : action.getString("startUrl");
            shareMethod = action.isNull("startMethod") ? Constants.METHOD_POST : action.getString("startMethod");
            shareData = action.isNull("data") ? null : action.getString("data");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "LTShareLocationService: shared_action_data not understood", e);
            return false;
        }
        return shareUrl != null && shareUrl.length() > 0;
    }

    /**
     * Asks for fixes from GPS, or from the network when GPS is off; false without the location
     * permission or an enabled provider. A second start only takes the new action.
     */
    private boolean startSharing()
    {
        if (shareLocationWorkerThread != null)
        {
            return true;
        }
        if (locationManager == null || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            Log.e(TAG, "LTShareLocationService: no location permission");
            return false;
        }
        String provider;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            provider = LocationManager.GPS_PROVIDER;
        }
        else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        else
        {
            Log.e(TAG, "LTShareLocationService: location services are off");
            return false;
        }
        shareLocationWorkerThread = new SyncWorkerThread(getApplicationContext(), new Handler(Looper.getMainLooper()), this);
        shareLocationWorkerThread.start();
        shareLocationWorkerThread.prepareHandler();
        locationManager.requestLocationUpdates(provider, SHARE_INTERVAL, 0, this);
        return true;
    }

    private void stopSharing()
    {
        if (locationManager != null)
        {
            locationManager.removeUpdates(this);
        }
        if (shareLocationWorkerThread != null)
        {
            shareLocationWorkerThread.quit();
            shareLocationWorkerThread = null;
        }
        // The sharing is over, so its expiry alarm has nothing left to end.
        new LocationTrackingOffAlarmReceiver().cancelAlarm(getApplicationContext());
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (shareLocationWorkerThread == null || location == null)
        {
            return;
        }
        JSONObject body = null;
        if (shareData != null)
        {
            try
            {
                body = new JSONObject(shareData);
            }
            catch (JSONException e)
            {
                // data that is not an object is not sent
            }
        }
        if (body == null)
        {
            body = new JSONObject();
        }
        try
        {
            body.put("lat", location.getLatitude());
            body.put("lng", location.getLongitude());
            body.put("bear", location.getBearing());
            body.put("ts", location.getTime() / 1000);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "LTShareLocationService: fix not sent", e);
            return;
        }
        shareLocationWorkerThread.queueTask(Constants.THREAD_REQUEST_TYPE_SYNC_LOCATION_DATA,
                new SyncDataModel(shareUrl, shareMethod, body.toString()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    /**
     * Tells the screens inside the app (LTS_SHARE_RESULT, reply text in "jsondata").
     */
    @Override
    public void onDataSyncSuccess(int threadWorkType, TwigmeAPI.CallResult result)
    {
        if (threadWorkType == Constants.THREAD_REQUEST_TYPE_SYNC_LOCATION_DATA)
        {
            Intent intent = new Intent(Constants.LTS_SHARE_RESULT);
            intent.putExtra("jsondata", result.getResponseText());
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onDataSyncFailure(int threadWorkType, TwigmeAPI.CallResult result)
    {
        Log.e(TAG, "LTShareLocationService: location not sent, kept for SyncDataService");
    }

    @Override
    public void onDestroy()
    {
        stopSharing();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
