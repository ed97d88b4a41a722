/*
 * Polls a tracking URL every 20 seconds and broadcasts each response within the app. onHandleWork
 * reads the URL, method and JSON body from the intent, replaces any previous worker thread, queues
 * one request at once and starts a self-reposting runnable on mHandler for the rest.
 * SyncWorkerThread reports back through the Callback methods on a main-looper handler, and only
 * successful type-3 results are broadcast locally. onDestroy stops the polling and quits the
 * worker.
 */
package me.twig.twigme.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.threads.SyncWorkerThread;

public class LTTrackLocationService extends JobIntentService implements SyncWorkerThread.Callback
{
    private static final int UNIQUE_JOB_ID = 299101;
    String trackUrl;
    String trackUrlMethod;
    String trackUrlJsonData;

    /**
     * Created along with the service instance, so it is bound to the looper of the constructing
     * thread; the polling runnable runs there.
     */
    Handler mHandler = new Handler();
    private SyncWorkerThread receiveLocationWorkerThread;
    private final int SYNC_INTERVAL = 20 * 1000; // 20 seconds
    LocalBroadcastManager broadcastManager;

    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, LTTrackLocationService.class, UNIQUE_JOB_ID, work);
    }

    public LTTrackLocationService()
    {

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.e("TwigMe", "LTTrackLocationService onCreate");
        initializeLocationManager();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent)
    {
        Log.e("TwigMe", "LTTrackLocationService onStartCommand");
        trackUrl = intent.getStringExtra("track_url");
        trackUrlMethod = intent.getStringExtra("track_url_method");
        trackUrlJsonData = intent.getStringExtra("track_url_jsondata");
        // A new intent restarts polling: the old worker is quit and every pending poll removed, so
        // one poll loop and one worker remain.
        if (receiveLocationWorkerThread != null)
            receiveLocationWorkerThread.quit();
        mHandler.removeCallbacksAndMessages(null);
        receiveLocationWorkerThread = new SyncWorkerThread(getApplicationContext(), new Handler(Looper.getMainLooper()), LTTrackLocationService.this);
        receiveLocationWorkerThread.start();
        // prepareHandler must follow start, and both must come before receiveLocationData, which
        // queues onto this worker.
        receiveLocationWorkerThread.prepareHandler();
        receiveLocationData();
        scheduleReceiveLocation();
    }

    public void scheduleReceiveLocation()
    {
        Runnable receiveLocationRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                receiveLocationData();
                // Reposting itself makes the poll repeat every 20 s until
                // removeCallbacksAndMessages clears it; each run reads the current worker and URL
                // fields, so a later intent's values take effect.
                mHandler.postDelayed(this, SYNC_INTERVAL);
            }
        };
        mHandler.postDelayed(receiveLocationRunnable, SYNC_INTERVAL);
    }

    private void receiveLocationData()
    {

        // task type 3: receive location
        receiveLocationWorkerThread.queueTask(3, new SyncDataModel(trackUrl, trackUrlMethod, trackUrlJsonData));

    }

    @Override
    public void onDataSyncSuccess(int threadWorkType, TwigmeAPI.CallResult result)
    {
        // Other work types are ignored; this service queues only type 3.
        if (threadWorkType == 3)
        {
            sendResult(result.getResponseText());
        }
    }

    @Override
    public void onDataSyncFailure(int threadWorkType, TwigmeAPI.CallResult result)
    {

    }

    @Override
    public void onDestroy()
    {
        Log.e("TwigMe", "LTTrackLocationService onDestroy");
        mHandler.removeCallbacksAndMessages(null);

        if (receiveLocationWorkerThread != null)
            receiveLocationWorkerThread.quit();

        super.onDestroy();
    }

    private void initializeLocationManager()
    {
        Log.e("TwigMe", "LTTrackLocationService initializeLocationManager");
    }

    public void sendResult(String message)
    {
        // Only receivers registered with LocalBroadcastManager in this process for this action get
        // the response, carried in the "jsondata" extra.
        Intent intent = new Intent("me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_RECEIVED");
        intent.putExtra("jsondata", message);
        broadcastManager.sendBroadcast(intent);
    }
}
