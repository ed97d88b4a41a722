package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The tags the user visited, sent to the server as the recent tags. Each tag id is kept once, with
 * the time of its last visit. Callers call open() before and close() after use.
 */
public class RecentlyVisitedDbHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "twigme_recently_visited.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_VISITED = "table_recently_visited";

    private static final String KEY_ID = "id";
    private static final String KEY_TAG_ID = "tag_id";
    private static final String KEY_VISITED_AT = "visited_at";

    private SQLiteDatabase database;

    public RecentlyVisitedDbHelper(Context context)
    {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE_VISITED + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TAG_ID + " TEXT NOT NULL, "
                + KEY_VISITED_AT + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VISITED);
        onCreate(db);
    }

    public void open()
    {
        database = getWritableDatabase();
    }

    private SQLiteDatabase db()
    {
        if (database == null || !database.isOpen())
        {
            open();
        }
        return database;
    }

    /**
     * Records a visit of tagId at date; an earlier visit of the same tag is replaced. A null or
     * empty id is not stored.
     */
    public void insertTag(String tagId, Date date)
    {
        if (tagId == null || tagId.length() == 0)
        {
            return;
        }
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        values.put(KEY_TAG_ID, tagId);
        values.put(KEY_VISITED_AT, date != null ? date.getTime() : System.currentTimeMillis());
        db.beginTransaction();
        try
        {
            db.delete(TABLE_VISITED, KEY_TAG_ID + " = ?", new String[]{tagId});
            db.insert(TABLE_VISITED, null, values);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * All visited tag ids, most recently visited first.
     */
    public ArrayList<String> getAllTags()
    {
        ArrayList<String> tags = new ArrayList<>();
        Cursor cursor = db().query(TABLE_VISITED, new String[]{KEY_TAG_ID}, null, null, null, null,
                KEY_VISITED_AT + " DESC, " + KEY_ID + " DESC");
        try
        {
            while (cursor.moveToNext())
            {
                tags.add(cursor.getString(0));
            }
        }
        finally
        {
            cursor.close();
        }
        return tags;
    }
}
