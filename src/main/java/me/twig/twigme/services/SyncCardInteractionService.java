/*
 * Offline card interactions are sent one by one, within a single run of onHandleWork. The run
 * first checks that the internet is reachable, then opens OfflineDbHelper and reads every pending
 * row through getPendingInteractions. Each row is sent synchronously, and its row is updated
 * before the next one is sent. The helper is closed when the run ends, whether it finishes or
 * throws.
 */
package me.twig.twigme.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import java.util.ArrayList;

import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.util.Utils;

/**
 * Sends the card interactions made offline (OfflineDbHelper.TABLE_CARD_INTERACTION rows with a
 * sync url) to their URLs. A sent interaction is cleared from its card's row (empty sync url, so
 * nothing is pending); a failed one has its retry count raised, and after
 * Constants.OFFLINE_SYNC_FAIL_RETRY_COUNT failures it is no longer tried. Run by
 * CardInteractionSyncAlarmReceiver.
 */
public class SyncCardInteractionService extends JobIntentService
{
    private static final String TAG = "TwigMe";
    /**
     * JobIntentService needs the same job id on every enqueue of this class; enqueueWork passes
     * it.
     */
    private static final int UNIQUE_JOB_ID = 199201;

    // Columns of OfflineDbHelper.TABLE_CARD_INTERACTION
    private static final String KEY_ID = "id";
    private static final String KEY_SYNC_URL = "sync_url";
    private static final String KEY_SYNC_METHOD = "sync_method";
    private static final String KEY_SYNC_JSON_DATA = "sync_json_data";
    /**
     * Compared with Constants.OFFLINE_SYNC_FAIL_RETRY_COUNT in getPendingInteractions to decide
     * whether a row is still tried.
     */
    private static final String KEY_SYNC_RETRY_COUNT = "sync_retry_count";

    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, SyncCardInteractionService.class, UNIQUE_JOB_ID, work);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent)
    {
        Context context = getApplicationContext();
        // Checked before the database is opened, so an offline run touches no rows and raises no
        // retry counts.
        if (!Utils.isInternetAvailable(context))
        {
            // Nothing changes; the next alarm tries again.
            return;
        }
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        offlineDbHelper.open();
        try
        {
            SQLiteDatabase db = offlineDbHelper.getWritableDatabase();
            // The pending list is read in full, and its cursor closed, before any row of the same
            // table is updated.
            for (SyncDataModel interaction : getPendingInteractions(db))
            {
                // A new helper per interaction carries that row's id as the unique id of the call.
                APILocalHelper localHelper = new APILocalHelper();
                localHelper.setSetOfflineConnectionTimeOut(true);
                localHelper.setShowToastMessage(false);
                localHelper.setUniqueId(interaction.getId());
                Log.e(TAG, "Service : Card Interaction Sync : sending " + interaction.getUrl());
                TwigmeAPI.CallResult result = TwigmeAPI.fetchSynchronously(context, interaction.getId(), interaction.getUrl(),
                        interaction.getMethod(), interaction.getJsonData(), false, localHelper, false);
                String[] rowId = new String[]{String.valueOf(interaction.getId())};
                // Any non-null result counts as sent. The row is cleared rather than deleted
                // because it is the card's own row.
                if (result != null)
                {
                    ContentValues values = new ContentValues();
                    values.put(KEY_SYNC_URL, "");
                    values.put(KEY_SYNC_METHOD, "");
                    values.put(KEY_SYNC_JSON_DATA, "");
                    // The retry count is reset, so a later interaction stored in this row starts
                    // from zero failures.
                    values.put(KEY_SYNC_RETRY_COUNT, 0);
                    db.update(OfflineDbHelper.TABLE_CARD_INTERACTION, values, KEY_ID + " = ?", rowId);
                }
                else
                {
                    // The increment runs in SQL on the stored value. For example, with a limit of
                    // 3, a count of 2 becomes 3, and the next query's "< ?" leaves the row out.
                    db.execSQL("UPDATE " + OfflineDbHelper.TABLE_CARD_INTERACTION + " SET " + KEY_SYNC_RETRY_COUNT + " = "
                            + KEY_SYNC_RETRY_COUNT + " + 1 WHERE " + KEY_ID + " = ?", rowId);
                }
            }
        }
        finally
        {
            offlineDbHelper.close();
        }
    }

    /**
     * The interactions still to send, oldest first: a sync url is set and fewer than
     * OFFLINE_SYNC_FAIL_RETRY_COUNT sends have failed.
     */
    private ArrayList<SyncDataModel> getPendingInteractions(SQLiteDatabase db)
    {
        ArrayList<SyncDataModel> interactions = new ArrayList<>();
        // The selection skips null and empty urls, which also drops rows cleared after a
        // successful send.
        Cursor cursor = db.query(OfflineDbHelper.TABLE_CARD_INTERACTION,
                new String[]{KEY_ID, KEY_SYNC_URL, KEY_SYNC_METHOD, KEY_SYNC_JSON_DATA, KEY_SYNC_RETRY_COUNT},
                KEY_SYNC_URL + " IS NOT NULL AND " + KEY_SYNC_URL + " <> '' AND " + KEY_SYNC_RETRY_COUNT + " < ?",
                new String[]{String.valueOf(Constants.OFFLINE_SYNC_FAIL_RETRY_COUNT)}, null, null, KEY_ID);
        try
        {
            while (cursor.moveToNext())
            {
                // Column indexes follow the projection order: 0 id, 1 url, 2 method, 3 json data,
                // 4 retry count.
                SyncDataModel interaction = new SyncDataModel(cursor.getString(1), cursor.getString(2), cursor.getString(3));
                interaction.setId(cursor.getLong(0));
                interaction.setSyncRetryCount(cursor.getInt(4));
                interactions.add(interaction);
            }
        }
        finally
        {
            cursor.close();
        }
        return interactions;
    }
}
