package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.models.ProjectProgressFetchedModel;
import me.twig.twigme.models.SyncDataModel;

/**
 * The queue of project pages (the project, its task lists and task forms) to fetch for offline
 * use. Each row holds the request, its page context and project id, whether its reply has been
 * stored (then with the OfflineDbHelper row id and the number of cards in it).
 * Callers call open() before and close() after use.
 */
public class OfflineStoreProjectTaskFormDbHelper extends StoreDbHelper
{
    private static final String DATABASE_NAME = "twigme_offline_project_task_form.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_PROJECT_TASK_FORM = "table_project_task_form";

    private static final String KEY_ID = "id";
    private static final String KEY_URL = "url";
    private static final String KEY_METHOD = "method";
    private static final String KEY_JSON_DATA = "json_data";
    private static final String KEY_PAGE_CONTEXT = "page_context";
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_IS_RESPONSE_FETCHED = "is_response_fetched";
    private static final String KEY_OFFLINE_ROW_ID = "offline_row_id";
    private static final String KEY_TASKS_COUNT = "tasks_count";


    public OfflineStoreProjectTaskFormDbHelper(Context context)
    {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE_PROJECT_TASK_FORM + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_URL + " TEXT NOT NULL, "
                + KEY_METHOD + " TEXT NOT NULL, "
                + KEY_JSON_DATA + " TEXT NOT NULL, "
                + KEY_PAGE_CONTEXT + " TEXT, "
                + KEY_PROJECT_ID + " TEXT, "
                + KEY_IS_RESPONSE_FETCHED + " INTEGER DEFAULT 0, "
                + KEY_OFFLINE_ROW_ID + " TEXT, "
                + KEY_TASKS_COUNT + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROJECT_TASK_FORM);
        onCreate(db);
    }


    /**
     * Queues (url, method, jsonData) for fetching. A request already queued is not added twice: it
     * takes the new page context and project id and is marked unfetched, so it is fetched again.
     * Returns the row id, or -1 when the insert failed.
     */
    public long createProjectTaskFormEntry(String url, String method, String jsonData, String pageContext, String projectId)
    {
        SQLiteDatabase db = db();
        String[] request = {url != null ? url : "", method != null ? method : "", jsonData != null ? jsonData : ""};
        ContentValues values = new ContentValues();
        values.put(KEY_PAGE_CONTEXT, pageContext);
        values.put(KEY_PROJECT_ID, projectId);
        values.put(KEY_IS_RESPONSE_FETCHED, 0);
        db.beginTransaction();
        try
        {
            long rowId;
            Cursor cursor = db.query(TABLE_PROJECT_TASK_FORM, new String[]{KEY_ID},
                    KEY_URL + " = ? AND " + KEY_METHOD + " = ? AND " + KEY_JSON_DATA + " = ?", request, null, null, null, "1");
            try
            {
                rowId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
            }
            finally
            {
                cursor.close();
            }
            if (rowId != -1)
            {
                db.update(TABLE_PROJECT_TASK_FORM, values, KEY_ID + " = ?", new String[]{String.valueOf(rowId)});
            }
            else
            {
                values.put(KEY_URL, request[0]);
                values.put(KEY_METHOD, request[1]);
                values.put(KEY_JSON_DATA, request[2]);
                rowId = db.insert(TABLE_PROJECT_TASK_FORM, null, values);
            }
            db.setTransactionSuccessful();
            return rowId;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Number of queued requests whose reply is not stored yet.
     */
    public long getNumberOfUnFetchEntries()
    {
        return DatabaseUtils.queryNumEntries(db(), TABLE_PROJECT_TASK_FORM, KEY_IS_RESPONSE_FETCHED + " = 0");
    }

    /**
     * The queued requests whose reply is not stored yet, in the order they were queued.
     */
    public ArrayList<SyncDataModel> getUnFetchedUrls()
    {
        ArrayList<SyncDataModel> models = new ArrayList<>();
        Cursor cursor = db().query(TABLE_PROJECT_TASK_FORM,
                new String[]{KEY_ID, KEY_URL, KEY_METHOD, KEY_JSON_DATA, KEY_PAGE_CONTEXT, KEY_PROJECT_ID},
                KEY_IS_RESPONSE_FETCHED + " = 0", null, null, null, KEY_ID);
        try
        {
            while (cursor.moveToNext())
            {
                SyncDataModel model = new SyncDataModel(cursor.getString(1), cursor.getString(2), cursor.getString(3));
                model.setId(cursor.getLong(0));
                model.setPageContext(cursor.getString(4) != null ? cursor.getString(4) : "");
                model.setProjectId(cursor.getString(5));
                models.add(model);
            }
        }
        finally
        {
            cursor.close();
        }
        return models;
    }

    /**
     * Marks the row id as fetched, with the OfflineDbHelper row holding its reply and the number
     * of cards in it. Returns the number of rows changed.
     */
    public long updateProjectTaskFormEntry(String id, String offlineRowId, int tasksCount)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_IS_RESPONSE_FETCHED, 1);
        values.put(KEY_OFFLINE_ROW_ID, offlineRowId);
        values.put(KEY_TASKS_COUNT, tasksCount);
        return db().update(TABLE_PROJECT_TASK_FORM, values, KEY_ID + " = ?", new String[]{id});
    }

    /**
     * One model per queued row of the given projects (ids joined by commas), with its project id,
     * fetched flag and card count. No ids give an empty list.
     */
    public ArrayList<ProjectProgressFetchedModel> getProjectFetchProgress(String projectIds)
    {
        ArrayList<ProjectProgressFetchedModel> models = new ArrayList<>();
        List<String> args = new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        if (projectIds != null)
        {
            for (String projectId : projectIds.split(","))
            {
                if (projectId.trim().length() > 0)
                {
                    placeholders.append(placeholders.length() > 0 ? ", ?" : "?");
                    args.add(projectId.trim());
                }
            }
        }
        if (args.isEmpty())
        {
            return models;
        }
        Cursor cursor = db().query(TABLE_PROJECT_TASK_FORM,
                new String[]{KEY_PROJECT_ID, KEY_IS_RESPONSE_FETCHED, KEY_TASKS_COUNT},
                KEY_PROJECT_ID + " IN (" + placeholders + ")", args.toArray(new String[0]), null, null, KEY_ID);
        try
        {
            while (cursor.moveToNext())
            {
                ProjectProgressFetchedModel model = new ProjectProgressFetchedModel();
                model.setProjectId(cursor.getString(0));
                model.setIsResponseFetched(cursor.getInt(1));
                model.setTasksCount(cursor.getInt(2));
                models.add(model);
            }
        }
        finally
        {
            cursor.close();
        }
        return models;
    }
}
