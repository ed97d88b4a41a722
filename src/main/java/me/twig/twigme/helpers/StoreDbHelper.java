package me.twig.twigme.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The open()/close() pattern the app's local stores share: one database per store, opened on the
 * application context, reopened on use after a close().
 */
abstract class StoreDbHelper extends SQLiteOpenHelper
{
    private SQLiteDatabase database;

    StoreDbHelper(Context context, String databaseName, int databaseVersion)
    {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context, databaseName, null, databaseVersion);
    }

    public void open()
    {
        database = getWritableDatabase();
    }

    SQLiteDatabase db()
    {
        if (database == null || !database.isOpen())
        {
            open();
        }
        return database;
    }
}
