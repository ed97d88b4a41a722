package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The search queries the user sent, which the search box offers as suggestions. Each query is
 * kept once, with the time it was last searched. Callers call open() before and close() after use.
 */
public class RecentlySearchedDbHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "twigme_recently_searched.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_SEARCHED = "table_recently_searched";

    private static final String KEY_ID = "id";
    private static final String KEY_QUERY = "query";
    private static final String KEY_SEARCHED_AT = "searched_at";

    private SQLiteDatabase database;

    public RecentlySearchedDbHelper(Context context)
    {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE_SEARCHED + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_QUERY + " TEXT NOT NULL, "
                + KEY_SEARCHED_AT + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCHED);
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
     * Records query as searched at date; an earlier copy of the same query is replaced. A null or
     * empty query is not stored.
     */
    public void saveSearchQuery(String query, Date date)
    {
        if (query == null || query.length() == 0)
        {
            return;
        }
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        values.put(KEY_QUERY, query);
        values.put(KEY_SEARCHED_AT, date != null ? date.getTime() : System.currentTimeMillis());
        db.beginTransaction();
        try
        {
            db.delete(TABLE_SEARCHED, KEY_QUERY + " = ?", new String[]{query});
            db.insert(TABLE_SEARCHED, null, values);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * All stored queries, most recently searched first.
     */
    public List<String> getAllSearchedQueries()
    {
        List<String> queries = new ArrayList<>();
        Cursor cursor = db().query(TABLE_SEARCHED, new String[]{KEY_QUERY}, null, null, null, null,
                KEY_SEARCHED_AT + " DESC, " + KEY_ID + " DESC");
        try
        {
            while (cursor.moveToNext())
            {
                queries.add(cursor.getString(0));
            }
        }
        finally
        {
            cursor.close();
        }
        return queries;
    }
}
