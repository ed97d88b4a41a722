package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.models.MessageModel;
import me.twig.twigme.models.UserModel;

/**
 * The 1:1 chat store. A contact is one (signed-in user, other person's email) pair; a chat room is
 * kept per room name; a message belongs to a contact and carries its room name, the sender's
 * message id and a read flag (0 unread). A contact, a room or a message (same contact, message id,
 * time and text) is stored once. Callers call open() before and close() after use.
 */
public class MessageDatabaseHelper extends StoreDbHelper
{
    private static final String DATABASE_NAME = "twigme_messages.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CONTACT = "table_contact";
    private static final String TABLE_CHAT_ROOM = "table_chat_room";
    private static final String TABLE_MESSAGE = "table_message";

    private static final String KEY_ID = "id";
    private static final String KEY_ME_EMAIL = "me_email";
    private static final String KEY_NAME = "name";
    private static final String KEY_PP_URL = "pp_url";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_LAST_ACTIVE = "last_active";

    private static final String KEY_ROOM_NAME = "room_name";
    private static final String KEY_CREATED_AT = "created_at";

    private static final String KEY_CONTACT_ID = "contact_id";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SENT_FLAG = "sent_flag";
    private static final String KEY_MESSAGE_SENT_STATUS = "message_sent_status";
    private static final String KEY_READ_FLAG = "read_flag";
    private static final String KEY_DELIVERED_FLAG = "delivered_flag";
    private static final String KEY_MESSAGE_ID = "message_id";


    public MessageDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE_CONTACT + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_ME_EMAIL + " TEXT, "
                + KEY_NAME + " TEXT, "
                + KEY_PP_URL + " TEXT, "
                + KEY_EMAIL + " TEXT, "
                + KEY_LAST_ACTIVE + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_CHAT_ROOM + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_ROOM_NAME + " TEXT, "
                + KEY_CREATED_AT + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_CONTACT_ID + " INTEGER, "
                + KEY_MESSAGE + " TEXT, "
                + KEY_CREATED_AT + " TEXT, "
                + KEY_SENT_FLAG + " INTEGER, "
                + KEY_MESSAGE_SENT_STATUS + " INTEGER, "
                + KEY_READ_FLAG + " INTEGER, "
                + KEY_DELIVERED_FLAG + " INTEGER, "
                + KEY_ROOM_NAME + " TEXT, "
                + KEY_MESSAGE_ID + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_ROOM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        onCreate(db);
    }


    /**
     * Appends "column = ?" (or "column IS NULL" for a null value) to selection.
     */
    private static void equal(StringBuilder selection, String column, String value, List<String> args)
    {
        if (selection.length() > 0)
        {
            selection.append(" AND ");
        }
        if (value == null)
        {
            selection.append(column).append(" IS NULL");
        }
        else
        {
            selection.append(column).append(" = ?");
            args.add(value);
        }
    }

    private Cursor queryContact(String meEmail, String email, String column)
    {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        equal(selection, KEY_ME_EMAIL, meEmail, args);
        equal(selection, KEY_EMAIL, email, args);
        return db().query(TABLE_CONTACT, new String[]{column}, selection.toString(), args.toArray(new String[0]),
                null, null, KEY_ID, "1");
    }

    /**
     * The id of the contact email of user meEmail, or -1 when there is none.
     */
    public long get_contact_id(String meEmail, String email)
    {
        Cursor cursor = queryContact(meEmail, email, KEY_ID);
        try
        {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * The stored name of the contact email of user meEmail, or null when there is none.
     */
    public String get_contact_name(String meEmail, String email)
    {
        Cursor cursor = queryContact(meEmail, email, KEY_NAME);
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
     * Adds the contact email for user meEmail. A contact already stored is kept and its id
     * returned; -1 means the insert failed.
     */
    public long createEntryContact(String meEmail, String name, String ppUrl, String email, String lastActive)
    {
        long existing = get_contact_id(meEmail, email);
        if (existing != -1)
        {
            return existing;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_ME_EMAIL, meEmail);
        values.put(KEY_NAME, name);
        values.put(KEY_PP_URL, ppUrl);
        values.put(KEY_EMAIL, email);
        values.put(KEY_LAST_ACTIVE, lastActive);
        return db().insert(TABLE_CONTACT, null, values);
    }

    public int updateContactPPUrl(String ppUrl, long contactId)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_PP_URL, ppUrl);
        return db().update(TABLE_CONTACT, values, KEY_ID + " = ?", new String[]{String.valueOf(contactId)});
    }

    /**
     * Adds the chat room roomName; a room of that name already stored is kept and its id returned.
     */
    public long createChatroomEntry(String roomName, String createdAt)
    {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        equal(selection, KEY_ROOM_NAME, roomName, args);
        Cursor cursor = db().query(TABLE_CHAT_ROOM, new String[]{KEY_ID}, selection.toString(), args.toArray(new String[0]),
                null, null, KEY_ID, "1");
        try
        {
            if (cursor.moveToFirst())
            {
                return cursor.getLong(0);
            }
        }
        finally
        {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(KEY_ROOM_NAME, roomName);
        values.put(KEY_CREATED_AT, createdAt);
        return db().insert(TABLE_CHAT_ROOM, null, values);
    }

    /**
     * True when the contact already has a message with this message id, time and text.
     */
    public boolean checkEntryMessageFound(long contactId, String messageId, String createdAt, String message)
    {
        StringBuilder selection = new StringBuilder(KEY_CONTACT_ID + " = ?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(contactId));
        equal(selection, KEY_MESSAGE_ID, messageId, args);
        equal(selection, KEY_CREATED_AT, createdAt, args);
        equal(selection, KEY_MESSAGE, message, args);
        return DatabaseUtils.queryNumEntries(db(), TABLE_MESSAGE, selection.toString(), args.toArray(new String[0])) > 0;
    }

    /**
     * Stores a message of the contact. sentFlag 1 marks a received message, readFlag 0 an unread
     * one. A message already stored (see checkEntryMessageFound) is not stored again; then, or
     * when the insert fails, -1 is returned.
     */
    public long createEntryMessage(long contactId, String message, String createdAt, int sentFlag, int messageSentStatus,
                                   int readFlag, int deliveredFlag, String roomName, String messageId)
    {
        if (checkEntryMessageFound(contactId, messageId, createdAt, message))
        {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_CONTACT_ID, contactId);
        values.put(KEY_MESSAGE, message);
        values.put(KEY_CREATED_AT, createdAt);
        values.put(KEY_SENT_FLAG, sentFlag);
        values.put(KEY_MESSAGE_SENT_STATUS, messageSentStatus);
        values.put(KEY_READ_FLAG, readFlag);
        values.put(KEY_DELIVERED_FLAG, deliveredFlag);
        values.put(KEY_ROOM_NAME, roomName);
        values.put(KEY_MESSAGE_ID, messageId);
        return db().insert(TABLE_MESSAGE, null, values);
    }

    private static final String UNREAD_FROM = " FROM " + TABLE_MESSAGE + " m JOIN " + TABLE_CONTACT + " c ON m." + KEY_CONTACT_ID
            + " = c." + KEY_ID + " WHERE m." + KEY_SENT_FLAG + " = 1 AND m." + KEY_READ_FLAG + " = 0 AND ";

    private static String unreadSelection(String meEmail, List<String> args)
    {
        StringBuilder selection = new StringBuilder();
        equal(selection, "c." + KEY_ME_EMAIL, meEmail, args);
        return selection.toString();
    }

    /**
     * Number of received, unread messages of user meEmail.
     */
    public long getUnreadMessageCount(String meEmail)
    {
        List<String> args = new ArrayList<>();
        String selection = unreadSelection(meEmail, args);
        return DatabaseUtils.longForQuery(db(), "SELECT COUNT(*)" + UNREAD_FROM + selection, args.toArray(new String[0]));
    }

    /**
     * The received, unread messages of user meEmail, oldest first, each with its contact.
     */
    public ArrayList<MessageModel> getUnreadMessageList(String meEmail)
    {
        ArrayList<MessageModel> list = new ArrayList<>();
        List<String> args = new ArrayList<>();
        String selection = unreadSelection(meEmail, args);
        Cursor cursor = db().rawQuery("SELECT c." + KEY_ID + ", c." + KEY_NAME + ", c." + KEY_EMAIL + ", c." + KEY_ME_EMAIL
                + ", c." + KEY_PP_URL + ", m." + KEY_MESSAGE + ", m." + KEY_CREATED_AT + ", m." + KEY_SENT_FLAG
                + ", m." + KEY_MESSAGE_SENT_STATUS + ", m." + KEY_ROOM_NAME
                + UNREAD_FROM + selection + " ORDER BY m." + KEY_ID, args.toArray(new String[0]));
        try
        {
            while (cursor.moveToNext())
            {
                UserModel user = new UserModel();
                user.setId(cursor.getLong(0));
                user.setName(cursor.getString(1));
                user.setEmail(cursor.getString(2));
                user.setMeemail(cursor.getString(3));
                user.setUserImageUrl(cursor.getString(4));
                MessageModel model = new MessageModel();
                model.setId(String.valueOf(cursor.getLong(0)));
                model.setUser(user);
                model.setMessage(cursor.getString(5));
                model.setCreatedAt(cursor.getString(6));
                model.setSent_flag(cursor.getInt(7));
                model.setMessage_sent_status(cursor.getInt(8));
                model.setChat_roomname(cursor.getString(9));
                list.add(model);
            }
        }
        finally
        {
            cursor.close();
        }
        return list;
    }
}
