package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

/**
 * A list of recent text entries, each kept once with the time it was last used. The subclass
 * names the database, table and columns. Callers call open() before and close() after use.
 */
abstract class RecentEntriesDbHelper extends StoreDbHelper
{
    private static final int DATABASE_VERSION = 1;

    private static final String KEY_ID = "id";

    private final String table;
    private final String keyValue;
    private final String keyTime;


    RecentEntriesDbHelper(Context context, String databaseName, String table, String keyValue, String keyTime)
    {
        super(context, databaseName, DATABASE_VERSION);
        this.table = table;
        this.keyValue = keyValue;
        this.keyTime = keyTime;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + table + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + keyValue + " TEXT NOT NULL, "
                + keyTime + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }


    /**
     * Records value as used at date; an earlier copy of the same value is replaced. A null or
     * empty value is not stored.
     */
    void save(String value, Date date)
    {
        if (value == null || value.length() == 0)
        {
            return;
        }
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        values.put(keyValue, value);
        values.put(keyTime, date != null ? date.getTime() : System.currentTimeMillis());
        db.beginTransaction();
        try
        {
            db.delete(table, keyValue + " = ?", new String[]{value});
            db.insert(table, null, values);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * All stored values, most recently used first.
     */
    ArrayList<String> getAll()
    {
        ArrayList<String> entries = new ArrayList<>();
        Cursor cursor = db().query(table, new String[]{keyValue}, null, null, null, null,
                keyTime + " DESC, " + KEY_ID + " DESC");
        try
        {
            while (cursor.moveToNext())
            {
                entries.add(cursor.getString(0));
            }
        }
        finally
        {
            cursor.close();
        }
        return entries;
    }
}
