/*
 * Keeps received notifications in a single SQLite table and serves the badge and list screens from
 * it. Each method runs against the connection that db() returns, which is why the class comment
 * asks for open() first. Rows are inserted by createEntryNotification and later flipped to read by
 * their row id. The count methods and the unread list all select on read_flag = 0, so they agree
 * on what counts as unread.
 */
package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import me.twig.twigme.models.NotificationModel;

/**
 * The business push notifications received on this device, each with its read flag (0 unread,
 * 1 read) and the business it came from. The unread counts feed the badges.
 * Callers call open() before and close() after use.
 */
public class NotificationDatabaseHelper extends StoreDbHelper
{
    /**
     * A different file name opens a new, empty database; rows already stored in the old file are
     * no longer read.
     */
    private static final String DATABASE_NAME = "twigme_notifications.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NOTIFICATION = "table_notification";

    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_URL = "url";
    private static final String KEY_METHOD = "method";
    private static final String KEY_JSON_DATA = "json_data";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_READ = "read_flag";
    private static final String KEY_BUSINESS_TAG_ID = "business_tag_id";
    private static final String KEY_GROUP_SUFFIX = "group_suffix";
    private static final String KEY_INNER_DESCRIPTION = "inner_description";
    private static final String KEY_CARD_IMAGE_URL = "card_image_url";
    private static final String KEY_GROUP_TITLE = "group_title";


    public NotificationDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // AUTOINCREMENT keeps ids of deleted rows from being reused, so a stored row id passed to
        // updateEntryNotificationMarkAsRead cannot reach a newer notification.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TITLE + " TEXT, "
                + KEY_MESSAGE + " TEXT, "
                + KEY_IMAGE + " TEXT, "
                + KEY_URL + " TEXT, "
                + KEY_METHOD + " TEXT, "
                + KEY_JSON_DATA + " TEXT, "
                + KEY_TIMESTAMP + " INTEGER, "
                + KEY_READ + " INTEGER DEFAULT 0, "
                + KEY_BUSINESS_TAG_ID + " TEXT, "
                + KEY_GROUP_SUFFIX + " TEXT, "
                + KEY_INNER_DESCRIPTION + " TEXT, "
                + KEY_CARD_IMAGE_URL + " TEXT, "
                + KEY_GROUP_TITLE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any schema change discards every stored notification, so all unread counts fall to 0
        // after an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        onCreate(db);
    }


    /**
     * Stores one notification; readFlag 0 keeps it unread. Returns the row id, or -1 on failure.
     */
    public long createEntryNotification(String title, String message, String image, String url, String method, String jsonData,
                                        long timestamp, int readFlag, String businessTagId, String groupSuffix,
                                        String innerDescription, String cardImageUrl, String groupTitle)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, title);
        values.put(KEY_MESSAGE, message);
        values.put(KEY_IMAGE, image);
        values.put(KEY_URL, url);
        values.put(KEY_METHOD, method);
        values.put(KEY_JSON_DATA, jsonData);
        values.put(KEY_TIMESTAMP, timestamp);
        values.put(KEY_READ, readFlag);
        values.put(KEY_BUSINESS_TAG_ID, businessTagId);
        values.put(KEY_GROUP_SUFFIX, groupSuffix);
        values.put(KEY_INNER_DESCRIPTION, innerDescription);
        values.put(KEY_CARD_IMAGE_URL, cardImageUrl);
        values.put(KEY_GROUP_TITLE, groupTitle);
        return db().insert(TABLE_NOTIFICATION, null, values);
    }

    /**
     * Number of unread notifications of all businesses.
     */
    public long getUnreadNotificationsCount()
    {
        // Only a flag of exactly 0 counts as unread; a row stored with readFlag 2, for example, is
        // treated as read here and by the other unread queries.
        return DatabaseUtils.queryNumEntries(db(), TABLE_NOTIFICATION, KEY_READ + " = 0");
    }

    /**
     * Number of unread notifications of one business; the id is compared ignoring case, as the
     * push listener does. A null id counts none.
     */
    public long getBusinessUnreadNotificationsCount(String businessTagId)
    {
        // Android refuses to bind a null selection argument, so the null case is answered here
        // instead of being passed to the query.
        if (businessTagId == null)
        {
            return 0;
        }
        // NOCASE folds only ASCII letters, so "Shop1" matches a stored "SHOP1", but accented
        // letters must match exactly.
        return DatabaseUtils.queryNumEntries(db(), TABLE_NOTIFICATION,
                KEY_READ + " = 0 AND " + KEY_BUSINESS_TAG_ID + " = ? COLLATE NOCASE", new String[]{businessTagId});
    }

    /**
     * The unread notifications, newest first.
     */
    public ArrayList<NotificationModel> getUnreadNotificationList()
    {
        ArrayList<NotificationModel> list = new ArrayList<>();
        // Only the title column is read, so each returned model carries just its title. The id
        // tie-break puts the later insert first when two rows share a timestamp.
        Cursor cursor = db().query(TABLE_NOTIFICATION, new String[]{KEY_TITLE}, KEY_READ + " = 0", null,
                null, null, KEY_TIMESTAMP + " DESC, " + KEY_ID + " DESC");
        try
        {
            while (cursor.moveToNext())
            {
                NotificationModel model = new NotificationModel();
                model.setTitle(cursor.getString(0));
                list.add(model);
            }
        }
        finally
        {
            // Closing in finally releases the cursor even when building a model throws.
            cursor.close();
        }
        return list;
    }

    /**
     * Marks the notification with the given row id as read. Returns the number of rows changed.
     */
    public int updateEntryNotificationMarkAsRead(String rowId)
    {
        ContentValues values = new ContentValues();
        // The flag is set to 1 even if it is already 1, and such a row still counts as changed.
        values.put(KEY_READ, 1);
        // The text id is compared with the INTEGER column after SQLite converts it, so "12"
        // matches row 12, while a non-numeric id matches nothing and 0 is returned.
        return db().update(TABLE_NOTIFICATION, values, KEY_ID + " = ?", new String[]{rowId});
    }
}
