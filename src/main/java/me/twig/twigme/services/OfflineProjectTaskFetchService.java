/*
 * Fetches queued project task list and form URLs while online and stores each response for offline
 * use. onHandleWork counts unfetched rows in the task-form table, cancels the fetch alarm and
 * stops when there are none, quits when there is no network, and otherwise passes every unfetched
 * row to fetchData. fetchData requests each URL synchronously, saves a valid JSON response in the
 * offline table, marks the queued row with the stored row id and element count, and for task-list
 * pages queues each card's form URL and fetches those in a recursive call. The context field set
 * in onHandleWork is what fetchData uses, so it must be assigned first.
 */
package me.twig.twigme.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Set;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.OfflineStoreProjectTaskFormDbHelper;
import me.twig.twigme.helpers.ProjectTaskFormUrlDetails;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.receivers.OfflineProjectTasksFormFetchAlarmReceiver;
import me.twig.twigme.util.Utils;

public class OfflineProjectTaskFetchService extends JobIntentService
{
    /**
     * Application context assigned at the start of each onHandleWork; fetchData and every database
     * helper rely on it.
     */
    private Context context;
    private OfflineStoreProjectTaskFormDbHelper offlineStoreProjectTaskFormDbHelper;
    private static final int UNIQUE_JOB_ID = 199101;

    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, OfflineProjectTaskFetchService.class, UNIQUE_JOB_ID, work);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent)
    {
        context = getApplicationContext();
        Log.e("TwigMe", "Service : Project Task Form Fetch : Started");
        try
        {
            offlineStoreProjectTaskFormDbHelper = new OfflineStoreProjectTaskFormDbHelper(context);
            offlineStoreProjectTaskFormDbHelper.open();
            long count = offlineStoreProjectTaskFormDbHelper.getNumberOfUnFetchEntries();
            // Closed right after counting; each database step opens and closes its own helper
            // instead of keeping one open.
            offlineStoreProjectTaskFormDbHelper.close();
            if (count == 0)
            {
                Log.e("TwigMe", "Service : Project Task Form Fetch : Stopped : No url available for fetch");
                // A new receiver instance can cancel because cancelAlarm rebuilds the matching
                // PendingIntent; no further firings queue this service until the alarm is set
                // again.
                new OfflineProjectTasksFormFetchAlarmReceiver().cancelAlarm(getApplicationContext());
                return;
            }
        } catch (Exception ex)
        {
            // A failure while counting is only printed; the run then goes on to the network check
            // and the fetch as if rows existed.
            ex.printStackTrace();
        }
        boolean internetAvailable = Utils.isInternetAvailable(getApplicationContext());
        if (!internetAvailable)
        {
            // Without network the run ends with the alarm still set, so the next firing tries
            // again.
            return;
        }

        offlineStoreProjectTaskFormDbHelper = new OfflineStoreProjectTaskFormDbHelper(context);
        offlineStoreProjectTaskFormDbHelper.open();
        // Rows are loaded only after the network check, so offline runs never read them.
        ArrayList<SyncDataModel> models = offlineStoreProjectTaskFormDbHelper.getUnFetchedUrls();
        offlineStoreProjectTaskFormDbHelper.close();
        fetchData(models);

    }

    /**
     * Fetches each model in order. One try wraps the whole loop, so an exception from any model,
     * such as a null page context, ends the run and the remaining models are not fetched in this
     * pass.
     */
    private void fetchData(ArrayList<SyncDataModel> models)
    {
        TwigmeAPI.CallResult result = null;
        try
        {
            OfflineDbHelper offlineDbHelper;
            long rowId;
            for (SyncDataModel model : models)
            {
                APILocalHelper localHelper = new APILocalHelper();
                // Request settings for background use: offline connection timeout on, no toast,
                // and the row id as the unique id.
                localHelper.setSetOfflineConnectionTimeOut(true);
                localHelper.setShowToastMessage(false);
                localHelper.setUniqueId(model.getId());
                new TwigmeAPI();
                Log.e("TwigMe", "Service : Project Task Form Fetch : Fetching url :" + model.getUrl());

                // Blocking call, run on the JobIntentService background thread that calls
                // onHandleWork.
                result = TwigmeAPI.fetchSynchronously(context, model.getId(), model.getUrl(), model.getMethod(), model.getJsonData(), true, localHelper, false);

                // A null result only logs, and the loop moves to the next model without updating
                // that row.
                if (result != null)
                {
                    Log.e("TwigMe", "Service : Project Task Form Fetch : Data Received ");
                    // A response that is not valid JSON is dropped without being stored and
                    // without updating the row.
                    if (Utils.isJSONValid(result.getResponseText()))
                    {
                        Gson gson = new Gson();
                        ApiResponseCardListSource apiResponseCardListSource = null;
                        int count = 0;
                        apiResponseCardListSource = gson.fromJson(result.getResponseText(), ApiResponseCardListSource.class);
                        if (apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.elements != null)
                        {
                            // count stays 0 when the response has no data or no elements, and that
                            // 0 is written with the row update.
                            count = apiResponseCardListSource.data.elements.size();
                        }

                        offlineDbHelper = new OfflineDbHelper(context);
                        offlineDbHelper.open();
                        // The full response text is stored with the URL, method and JSON data; the
                        // returned row id links the queued row to it.
                        rowId = offlineDbHelper.createEntry(model.getUrl(), model.getMethod(), model.getJsonData(), result.getResponseText());
                        offlineDbHelper.close();
                        offlineStoreProjectTaskFormDbHelper = new OfflineStoreProjectTaskFormDbHelper(context);
                        offlineStoreProjectTaskFormDbHelper.open();
                        // The queued row is found by the model's id and receives the stored row id
                        // and element count; output > 0 only triggers a log.
                        long output = offlineStoreProjectTaskFormDbHelper.updateProjectTaskFormEntry(String.valueOf(model.getId()), String.valueOf(rowId), count);
                        offlineStoreProjectTaskFormDbHelper.close();
                        if (output > 0)
                        {
                            Log.e("TwigMe", "Service : Project Task Form Fetch : Data updated in Offline table");
                        }
                        ArrayList<ProjectTaskFormUrlDetails> projectTaskFormUrlDetailsArrayList = new ArrayList<>();
                        // Only task-list pages yield form URLs. Form models queued below carry
                        // page context "taskForm", so their responses never match here and the
                        // recursion stops after one level.
                        if (model.getPageContext().equals("tasksActive") || model.getPageContext().equals("tasksCompleted"))
                        {
                            if (apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.elements != null)
                            {
                                for (CardModel cardModel : apiResponseCardListSource.data.elements)
                                {
                                    // saveOffline belongs to the whole response, so either every
                                    // card with a form URL is queued or none is.
                                    if (apiResponseCardListSource.saveOffline)
                                    {
                                        ProjectTaskFormUrlDetails projectTaskFormUrl = Utils.getOnClickProjectCardUrl(cardModel, model.getProjectId());

                                        if (projectTaskFormUrl != null)
                                        {
                                            // carry the "users" parameter of the list url over to the form url
                                            Uri uri = Uri.parse(model.getUrl());
                                            String users = uri.getQueryParameter("users");
                                            String userParam = users != null ? "users=".concat(users) : "";
                                            uri = Uri.parse(projectTaskFormUrl.getUrl());
                                            Set<String> keys = uri.getQueryParameterNames();
                                            String tempUrl = "";
                                            // Worked cases: list URL "tasks?users=7" with form URL
                                            // "form?id=9" gives "form?id=9&users=7"; with form URL
                                            // "form" it gives "form?users=7"; with no users on the
                                            // list URL the form URL is kept unchanged.
                                            if (users == null)
                                            {
                                                tempUrl = projectTaskFormUrl.getUrl();
                                            } else if (keys.size() > 0)
                                            {
                                                tempUrl = projectTaskFormUrl.getUrl() + "&" + userParam;
                                            } else
                                            {
                                                tempUrl = projectTaskFormUrl.getUrl() + "?" + userParam;
                                            }
                                            projectTaskFormUrl.setUrl(tempUrl);
                                            projectTaskFormUrl.setPageContext("taskForm");
                                            projectTaskFormUrlDetailsArrayList.add(projectTaskFormUrl);
                                        }
                                    }
                                }

                            }
                        }
                        ArrayList<SyncDataModel> syncDataModels = new ArrayList<>();
                        if (projectTaskFormUrlDetailsArrayList.size() > 0)
                        {
                            for (ProjectTaskFormUrlDetails projectTaskFormUrlDetail : projectTaskFormUrlDetailsArrayList)
                            {
                                OfflineStoreProjectTaskFormDbHelper offlineStoreProjectTaskFormDbHelper = new OfflineStoreProjectTaskFormDbHelper(context);
                                offlineStoreProjectTaskFormDbHelper.open();
                                // Each form URL is first written as a new task-form row, with null
                                // URL, method and JSON data stored as empty strings, so the row
                                // exists even if the recursive fetch below fails.
                                long queuedRowId = offlineStoreProjectTaskFormDbHelper.createProjectTaskFormEntry(
                                        projectTaskFormUrlDetail.getUrl() != null ? projectTaskFormUrlDetail.getUrl() : "",
                                        projectTaskFormUrlDetail.getMethod() != null ? projectTaskFormUrlDetail.getMethod() : "",
                                        projectTaskFormUrlDetail.getJsonData() != null ? projectTaskFormUrlDetail.getJsonData() : "",
                                        projectTaskFormUrlDetail.getPageContext(),
                                        projectTaskFormUrlDetail.getProjectId()
                                );
                                offlineStoreProjectTaskFormDbHelper.close();

                                // Unlike models loaded from the table, this one has no JSON data
                                // set. Its id is the queued row's, so the update marks that row.
                                SyncDataModel syncDataModel = new SyncDataModel();
                                syncDataModel.setId(queuedRowId);
                                syncDataModel.setUrl(projectTaskFormUrlDetail.getUrl() != null ? projectTaskFormUrlDetail.getUrl() : "");
                                syncDataModel.setMethod(projectTaskFormUrlDetail.getMethod() != null ? projectTaskFormUrlDetail.getMethod() : "");
                                syncDataModel.setPageContext(projectTaskFormUrlDetail.getPageContext());
                                syncDataModel.setProjectId(projectTaskFormUrlDetail.getProjectId());
                                syncDataModels.add(syncDataModel);
                            }
                            if (syncDataModels.size() > 0)
                            {
                                // The recursive call runs inside the current iteration, so these
                                // form URLs are fetched before the next list model.
                                fetchData(syncDataModels);
                            }

                        }
                    }
                } else
                {
                    Log.e("TwigMe", "Service : Project Task Form Fetch : Failed to fetch data.");
                }

            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
