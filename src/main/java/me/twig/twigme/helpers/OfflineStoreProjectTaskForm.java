package me.twig.twigme.helpers;

import android.content.Context;
import android.os.AsyncTask;

import me.twig.twigme.receivers.OfflineProjectTasksFormFetchAlarmReceiver;

/**
 * Queues project page requests in OfflineStoreProjectTaskFormDbHelper off the main thread, then
 * arms the alarm that runs OfflineProjectTaskFetchService until the queue is fetched.
 */
public class OfflineStoreProjectTaskForm extends AsyncTask<ProjectTaskFormUrls, Void, Void>
{
    /**
     * Alarm period in minutes.
     */
    private static final int FETCH_PERIOD = 1;

    private Context context;

    public OfflineStoreProjectTaskForm(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    protected Void doInBackground(ProjectTaskFormUrls... params)
    {
        OfflineStoreProjectTaskFormDbHelper dbHelper = new OfflineStoreProjectTaskFormDbHelper(context);
        dbHelper.open();
        try
        {
            for (ProjectTaskFormUrls projectTaskFormUrls : params)
            {
                if (projectTaskFormUrls == null || projectTaskFormUrls.getProjectTaskFormUrlDetails() == null)
                {
                    continue;
                }
                for (ProjectTaskFormUrlDetails details : projectTaskFormUrls.getProjectTaskFormUrlDetails())
                {
                    // A null url, method or JSON data is stored as an empty string, as the service does.
                    dbHelper.createProjectTaskFormEntry(
                            details.getUrl() != null ? details.getUrl() : "",
                            details.getMethod() != null ? details.getMethod() : "",
                            details.getJsonData() != null ? details.getJsonData() : "",
                            details.getPageContext(),
                            details.getProjectId());
                }
            }
        }
        finally
        {
            dbHelper.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        new OfflineProjectTasksFormFetchAlarmReceiver().setAlarm(context, FETCH_PERIOD);
    }
}
