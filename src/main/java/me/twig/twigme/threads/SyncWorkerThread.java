package me.twig.twigme.threads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.services.SyncDataService;

/**
 * Runs the queued requests one at a time on its own thread and reports each outcome to the
 * callback on responseHandler's thread. Work types (Constants.THREAD_REQUEST_TYPE_*): 1 sends
 * attendance data, 2 sends a location, 3 receives tracked locations.
 *
 * A failed type 2 request, and a type 1 request that gets no answer, is kept for SyncDataService,
 * which sends it later; failures go to the callback, never to a toast. Call start() and then
 * prepareHandler() before the first queueTask, and quit() when done.
 */
public class SyncWorkerThread extends HandlerThread
{
    private static final String TAG = "SyncWorkerThread";

    public interface Callback
    {
        void onDataSyncSuccess(int threadWorkType, TwigmeAPI.CallResult result);

        /**
         * result is null when the request got no answer, else the server's refusal.
         */
        void onDataSyncFailure(int threadWorkType, TwigmeAPI.CallResult result);
    }

    private final Context context;
    private final Handler responseHandler;
    private final Callback callback;
    private Handler workerHandler;

    public SyncWorkerThread(Context context, Handler responseHandler, Callback callback)
    {
        super(TAG);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.responseHandler = responseHandler;
        this.callback = callback;
    }

    /**
     * Binds the worker's handler to this thread's looper; getLooper waits until start() has
     * prepared it.
     */
    public void prepareHandler()
    {
        workerHandler = new Handler(getLooper());
    }

    public void queueTask(final int workType, final SyncDataModel syncDataModel)
    {
        if (workerHandler == null)
        {
            throw new IllegalStateException("prepareHandler() must be called before queueTask()");
        }
        workerHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                runTask(workType, syncDataModel);
            }
        });
    }

    private void runTask(final int workType, SyncDataModel syncDataModel)
    {
        APILocalHelper localHelper = new APILocalHelper();
        localHelper.setUniqueId(syncDataModel.getId());
        final TwigmeAPI.CallResult result = TwigmeAPI.send(context, syncDataModel.getId(), syncDataModel.getUrl(),
                syncDataModel.getMethod(), syncDataModel.getJsonData(), localHelper);
        final boolean unanswered = result.getErrorCode() == TwigmeAPI.NO_CONNECTION_ERROR_CODE
                || result.getErrorCode() == TwigmeAPI.CONNECTION_TIME_OUT_ERROR_CODE;

        // An attendance mark that the server refuses would be refused again, so only one without an
        // answer is kept; a location is kept after any failure.
        if ((unanswered && workType == Constants.THREAD_REQUEST_TYPE_SYNC_ATTENDANCE_DATA)
                || (!result.isSuccessful() && workType == Constants.THREAD_REQUEST_TYPE_SYNC_LOCATION_DATA))
        {
            Log.e(TAG, "Type " + workType + " not sent, kept for later: " + syncDataModel.getUrl());
            SyncDataService.storeSyncData(context, workType, syncDataModel);
        }

        if (callback == null)
        {
            return;
        }
        responseHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (result.isSuccessful())
                {
                    callback.onDataSyncSuccess(workType, result);
                }
                else
                {
                    callback.onDataSyncFailure(workType, unanswered ? null : result);
                }
            }
        });
    }
}
