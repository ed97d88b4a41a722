package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.models.SyncDataModel;

/**
 * The offline store. TABLE_OFFLINE keeps the last response per url, method and JSON body, which
 * screens show while the live request runs. TABLE_CARD_INTERACTION keeps the cards that a page
 * marked for offline use, per page URL and card id, with the interaction (url, method, JSON body)
 * that still has to be sent to the server; an empty sync url means nothing is pending.
 * Callers call open() before and close() after use.
 */
public class OfflineDbHelper extends StoreDbHelper
{
    private static final String DATABASE_NAME = "twigme_offline.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_OFFLINE = "table_offline";
    public static final String TABLE_CARD_INTERACTION = "table_card_interaction_offline_table";

    private static final String KEY_ID = "id";
    private static final String KEY_URL = "url";
    private static final String KEY_METHOD = "method";
    private static final String KEY_JSON_DATA = "json_data";
    private static final String KEY_RESPONSE = "response";
    private static final String KEY_CREATED_AT = "created_at";

    private static final String KEY_CARD_ID = "card_id";
    private static final String KEY_CARD_VALUE = "card_value";
    private static final String KEY_SYNC_URL = "sync_url";
    private static final String KEY_SYNC_METHOD = "sync_method";
    private static final String KEY_SYNC_JSON_DATA = "sync_json_data";
    private static final String KEY_SYNC_RETRY_COUNT = "sync_retry_count";


    public OfflineDbHelper(Context context)
    {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE_OFFLINE + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_URL + " TEXT NOT NULL, "
                + KEY_METHOD + " TEXT NOT NULL, "
                + KEY_JSON_DATA + " TEXT, "
                + KEY_RESPONSE + " TEXT, "
                + KEY_CREATED_AT + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_CARD_INTERACTION + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_URL + " TEXT NOT NULL, "
                + KEY_CARD_ID + " TEXT NOT NULL, "
                + KEY_CARD_VALUE + " TEXT, "
                + KEY_SYNC_URL + " TEXT, "
                + KEY_SYNC_METHOD + " TEXT, "
                + KEY_SYNC_JSON_DATA + " TEXT, "
                + KEY_SYNC_RETRY_COUNT + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD_INTERACTION);
        onCreate(db);
    }


    /**
     * Builds "url = ? AND method = ?" plus, when matchJsonData, the body condition (IS NULL for a
     * null body). The method is compared in upper case, as createEntry stores it.
     */
    private String offlineSelection(String url, String method, String jsonData, boolean matchJsonData, List<String> args)
    {
        StringBuilder selection = new StringBuilder(KEY_URL + " = ? AND " + KEY_METHOD + " = ?");
        args.add(url);
        args.add(method == null ? "" : method.toUpperCase());
        if (matchJsonData)
        {
            if (jsonData == null)
            {
                selection.append(" AND ").append(KEY_JSON_DATA).append(" IS NULL");
            }
            else
            {
                selection.append(" AND ").append(KEY_JSON_DATA).append(" = ?");
                args.add(jsonData);
            }
        }
        return selection.toString();
    }

    /**
     * Stores response as the offline copy of (url, method, jsonData), replacing the previous copy
     * of the same request. Returns the new row id, or -1 when the insert failed.
     */
    public long createEntry(String url, String method, String jsonData, String response)
    {
        SQLiteDatabase db = db();
        List<String> args = new ArrayList<>();
        String selection = offlineSelection(url, method, jsonData, true, args);
        ContentValues values = new ContentValues();
        values.put(KEY_URL, url);
        values.put(KEY_METHOD, method == null ? "" : method.toUpperCase());
        values.put(KEY_JSON_DATA, jsonData);
        values.put(KEY_RESPONSE, response);
        values.put(KEY_CREATED_AT, System.currentTimeMillis());
        db.beginTransaction();
        try
        {
            db.delete(TABLE_OFFLINE, selection, args.toArray(new String[0]));
            long rowId = db.insert(TABLE_OFFLINE, null, values);
            db.setTransactionSuccessful();
            return rowId;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * The newest stored response of (url, method), or null. With matchJsonData false the body is
     * ignored (a GET is sent without its body); with true only the copy of that same body counts.
     */
    public String getOfflineEntry(String url, String method, String jsonData, boolean matchJsonData)
    {
        if (url == null)
        {
            return null;
        }
        List<String> args = new ArrayList<>();
        String selection = offlineSelection(url, method, jsonData, matchJsonData, args);
        Cursor cursor = db().query(TABLE_OFFLINE, new String[]{KEY_RESPONSE}, selection,
                args.toArray(new String[0]), null, null, KEY_ID + " DESC", "1");
        try
        {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Deletes the stored copies of (url, method); with matchJsonData only the one of jsonData.
     */
    public int deleteEntry(String url, String method, String jsonData, boolean matchJsonData)
    {
        if (url == null)
        {
            return 0;
        }
        List<String> args = new ArrayList<>();
        String selection = offlineSelection(url, method, jsonData, matchJsonData, args);
        return db().delete(TABLE_OFFLINE, selection, args.toArray(new String[0]));
    }

    /**
     * Number of rows of tableName (TABLE_OFFLINE or TABLE_CARD_INTERACTION) for url and, where
     * given, method and jsonData (offline table) or cardId (card table).
     */
    public int checkEntryAlreadyExists(String tableName, String url, String method, String jsonData, String cardId)
    {
        List<String> args = new ArrayList<>();
        String selection;
        if (TABLE_OFFLINE.equals(tableName))
        {
            selection = KEY_URL + " = ?";
            args.add(url);
            if (method != null)
            {
                selection += " AND " + KEY_METHOD + " = ?";
                args.add(method.toUpperCase());
            }
            if (jsonData != null)
            {
                selection += " AND " + KEY_JSON_DATA + " = ?";
                args.add(jsonData);
            }
        }
        else if (TABLE_CARD_INTERACTION.equals(tableName))
        {
            selection = KEY_URL + " = ?";
            args.add(url);
            if (cardId != null)
            {
                selection += " AND " + KEY_CARD_ID + " = ?";
                args.add(cardId);
            }
        }
        else
        {
            throw new IllegalArgumentException("Unknown table " + tableName);
        }
        if (url == null)
        {
            // a row always has a url
            return 0;
        }
        return (int) DatabaseUtils.queryNumEntries(db(), tableName, selection, args.toArray(new String[0]));
    }

    /**
     * Adds the card cardValue of the page tabURL, with the interaction still to be synced (empty
     * strings when none).
     */
    public long createOfflineCardInteractionEntry(String tabURL, String cardId, String cardValue, String syncUrl, String syncMethod, String syncJsonData)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_URL, tabURL);
        values.put(KEY_CARD_ID, cardId);
        values.put(KEY_CARD_VALUE, cardValue);
        values.put(KEY_SYNC_URL, syncUrl == null ? "" : syncUrl);
        values.put(KEY_SYNC_METHOD, syncMethod == null ? "" : syncMethod);
        values.put(KEY_SYNC_JSON_DATA, syncJsonData == null ? "" : syncJsonData);
        values.put(KEY_SYNC_RETRY_COUNT, 0);
        return db().insert(TABLE_CARD_INTERACTION, null, values);
    }

    /**
     * Overwrites the stored card of (tabURL, cardId). A null or empty sync value leaves the stored
     * one as it is, so refreshing a card keeps an interaction that has not been synced yet; a new
     * sync url starts its retry count again at 0.
     */
    public int updateOfflineCardInteractionEntry(String tabURL, String cardId, String cardValue, String syncUrl, String syncMethod, String syncJsonData)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_CARD_VALUE, cardValue);
        if (syncUrl != null && syncUrl.length() > 0)
        {
            values.put(KEY_SYNC_URL, syncUrl);
            values.put(KEY_SYNC_RETRY_COUNT, 0);
        }
        if (syncMethod != null && syncMethod.length() > 0)
        {
            values.put(KEY_SYNC_METHOD, syncMethod);
        }
        if (syncJsonData != null && syncJsonData.length() > 0)
        {
            values.put(KEY_SYNC_JSON_DATA, syncJsonData);
        }
        return db().update(TABLE_CARD_INTERACTION, values, KEY_URL + " = ? AND " + KEY_CARD_ID + " = ?",
                new String[]{tabURL, cardId});
    }

    /**
     * The interaction of (tabURL, cardId) not yet synced, with its row id and retry count, or null
     * when none is pending.
     */
    public SyncDataModel getCardUnSyncDataInteractionEntry(String tabURL, String cardId)
    {
        if (tabURL == null || cardId == null)
        {
            return null;
        }
        Cursor cursor = db().query(TABLE_CARD_INTERACTION,
                new String[]{KEY_ID, KEY_SYNC_URL, KEY_SYNC_METHOD, KEY_SYNC_JSON_DATA, KEY_SYNC_RETRY_COUNT},
                KEY_URL + " = ? AND " + KEY_CARD_ID + " = ? AND " + KEY_SYNC_URL + " IS NOT NULL AND " + KEY_SYNC_URL + " <> ''",
                new String[]{tabURL, cardId}, null, null, KEY_ID + " DESC", "1");
        try
        {
            if (!cursor.moveToFirst())
            {
                return null;
            }
            SyncDataModel syncDataModel = new SyncDataModel(cursor.getString(1), cursor.getString(2), cursor.getString(3));
            syncDataModel.setId(cursor.getInt(0));
            syncDataModel.setSyncRetryCount(cursor.getInt(4));
            return syncDataModel;
        }
        finally
        {
            cursor.close();
        }
    }
}
