package me.twig.twigme.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import java.util.ArrayList;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.receivers.SyncDataAlarmReceiver;
import me.twig.twigme.util.Utils;

/**
 * Sends the attendance and location requests that could not reach the server when they were made
 * (kept with storeSyncData), oldest first. A row leaves the store once the server accepts it;
 * a failed one stays for the next run. SyncDataAlarmReceiver runs this service until the store
 * is empty, then the alarm is cancelled.
 */
public class SyncDataService extends JobIntentService
{
    private static final String TAG = "TwigMe";
    private static final int UNIQUE_JOB_ID = 199301;
    /**
     * Alarm period in minutes.
     */
    private static final int SYNC_PERIOD = 15;

    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, SyncDataService.class, UNIQUE_JOB_ID, work);
    }

    /**
     * Keeps the request of work type (Constants.THREAD_REQUEST_TYPE_SYNC_ATTENDANCE_DATA or
     * _SYNC_LOCATION_DATA) for a later send and arms the sync alarm. Returns the row id, -1 when
     * the insert failed.
     */
    public static long storeSyncData(Context context, int workType, SyncDataModel syncDataModel)
    {
        long rowId = SyncDataDbHelper.getInstance(context).insert(workType, syncDataModel);
        new SyncDataAlarmReceiver().setAlarm(context.getApplicationContext() != null ? context.getApplicationContext() : context, SYNC_PERIOD);
        return rowId;
    }

    @Override
    public void onHandleWork(@NonNull Intent intent)
    {
        Context context = getApplicationContext();
        SyncDataDbHelper dbHelper = SyncDataDbHelper.getInstance(context);
        ArrayList<SyncDataModel> rows = dbHelper.getRows();
        if (rows.isEmpty())
        {
            Log.e(TAG, "Service : Sync Data : nothing left to send");
            new SyncDataAlarmReceiver().cancelAlarm(context);
            return;
        }
        if (!Utils.isInternetAvailable(context))
        {
            // The rows stay for the next alarm.
            return;
        }
        for (SyncDataModel row : rows)
        {
            APILocalHelper localHelper = new APILocalHelper();
            localHelper.setSetOfflineConnectionTimeOut(true);
            localHelper.setShowToastMessage(false);
            localHelper.setUniqueId(row.getId());
            TwigmeAPI.CallResult result = TwigmeAPI.fetchSynchronously(context, row.getId(), row.getUrl(), row.getMethod(),
                    row.getJsonData(), false, localHelper, false);
            if (result != null)
            {
                dbHelper.delete(row.getId());
            }
            else
            {
                Log.e(TAG, "Service : Sync Data : not sent, kept: " + row.getUrl());
            }
        }
        if (dbHelper.getRows().isEmpty())
        {
            new SyncDataAlarmReceiver().cancelAlarm(context);
        }
    }

    /**
     * The store of requests still to be sent: work type, url, method, JSON body and when it was
     * kept. One instance per application, kept open, as worker threads and this service use it at
     * the same time.
     */
    static class SyncDataDbHelper extends SQLiteOpenHelper
    {
        private static SyncDataDbHelper instance;
        private final Context context;

        private static final String DATABASE_NAME = "twigme_sync_data.db";
        private static final int DATABASE_VERSION = 1;
        private static final String TABLE_SYNC_DATA = "table_sync_data";

        private static final String KEY_ID = "id";
        private static final String KEY_WORK_TYPE = "work_type";
        private static final String KEY_URL = "url";
        private static final String KEY_METHOD = "method";
        private static final String KEY_JSON_DATA = "json_data";
        private static final String KEY_CREATED_AT = "created_at";

        private SyncDataDbHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        static synchronized SyncDataDbHelper getInstance(Context context)
        {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (instance == null || instance.context != appContext)
            {
                instance = new SyncDataDbHelper(appContext);
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE " + TABLE_SYNC_DATA + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_WORK_TYPE + " INTEGER, "
                    + KEY_URL + " TEXT NOT NULL, "
                    + KEY_METHOD + " TEXT, "
                    + KEY_JSON_DATA + " TEXT, "
                    + KEY_CREATED_AT + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SYNC_DATA);
            onCreate(db);
        }

        long insert(int workType, SyncDataModel syncDataModel)
        {
            ContentValues values = new ContentValues();
            values.put(KEY_WORK_TYPE, workType);
            values.put(KEY_URL, syncDataModel.getUrl());
            values.put(KEY_METHOD, syncDataModel.getMethod());
            values.put(KEY_JSON_DATA, syncDataModel.getJsonData());
            values.put(KEY_CREATED_AT, System.currentTimeMillis());
            return getWritableDatabase().insert(TABLE_SYNC_DATA, null, values);
        }

        /**
         * All kept rows, oldest first, each with its row id.
         */
        ArrayList<SyncDataModel> getRows()
        {
            ArrayList<SyncDataModel> rows = new ArrayList<>();
            Cursor cursor = getReadableDatabase().query(TABLE_SYNC_DATA, new String[]{KEY_ID, KEY_URL, KEY_METHOD, KEY_JSON_DATA},
                    null, null, null, null, KEY_ID);
            try
            {
                while (cursor.moveToNext())
                {
                    SyncDataModel row = new SyncDataModel(cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    row.setId(cursor.getLong(0));
                    rows.add(row);
                }
            }
            finally
            {
                cursor.close();
            }
            return rows;
        }

        void delete(long id)
        {
            getWritableDatabase().delete(TABLE_SYNC_DATA, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        }
    }
}
