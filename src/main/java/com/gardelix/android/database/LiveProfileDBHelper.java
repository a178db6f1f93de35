/*
 * Keeps the app's single SQLite database of contacts, invitations, conversations and messages
 * behind one lazily created SQLiteOpenHelper. onCreate builds the version-4 schema in one pass,
 * and onUpgrade replays each numbered step an older database has missed, so both routes end with
 * the same columns. The conversation and message helpers open the writable database on each call
 * and match rows by the lower-cased recipient pin or by the message packet ID. The file-transfer
 * tasks use these helpers to record attachment progress, and empty keys are turned away before any
 * query runs.
 */
package com.gardelix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class LiveProfileDBHelper extends SQLiteOpenHelper
{
  private static final String TAG = LiveProfileDBHelper.class.getSimpleName();

  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so a new column
   * must be added both in onCreate and in a new "oldVersion < N" block.
   */
  private static final int DATABASE_VERSION = 4;
  private static final String DATABASE_NAME = "LiveProfile.db";

  public static final String TABLE_CONTACT = "contact";
  public static final String TABLE_INVITATION = "invitation";
  public static final String TABLE_CONVERSATION = "conversation";
  public static final String TABLE_MESSAGE = "message";
  public static final String TABLE_ACCOUNT = "account";
  public static final String TABLE_BLOCKED_LIST = "blocked_list";
  
  /**
   * Values of the attachment_status column; the download and upload tasks write SUCCEEDED on
   * success and FAILED on their failure paths.
   */
  public static final int ATTACHMENT_STATUS_NONE = 0;
  public static final int ATTACHMENT_STATUS_PENDING = 1;
  public static final int ATTACHMENT_STATUS_FAILED = 2;
  public static final int ATTACHMENT_STATUS_SUCCEEDED = 3;

  /**
   * deleteDatabase closes this helper but keeps it, so the next getWritableDatabase opens a fresh
   * file and builds the schema again through onCreate.
   */
  private static LiveProfileDBHelper INSTANCE = null;

  /**
   * Once created, the same helper comes back on every call, and only the first call's context is
   * used.
   */
  public static LiveProfileDBHelper getInstance(Context context)
  {
    if (INSTANCE == null)
    {
      INSTANCE = new LiveProfileDBHelper(context);
    }

    return INSTANCE;
  }

  public static void deleteDatabase(Context context)
  {
    LiveProfileDBHelper helper = getInstance(context);
    helper.close();

    context.deleteDatabase(DATABASE_NAME);
  }

  private LiveProfileDBHelper(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Runs only when no database file exists, so it must hold the full current schema; onUpgrade is
   * never run for a fresh install.
   */
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE " + TABLE_CONTACT + " (" +
      "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
      "pin CHARACTER(8) UNIQUE," +
      "phone TEXT," +
      "nickname TEXT," +
      "photo TEXT," +
      "mode INTEGER," +
      "status TEXT," +
      "subscriptionStatus INTEGER," +
      "subscriptionType INTEGER," +
      "updated_at INTEGER" +
      ");");

    db.execSQL("CREATE TABLE " + TABLE_INVITATION + " (" +
      "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
      "pin CHARACTER(8) UNIQUE," +
      "nickname TEXT" +
      ");");

    // recipient_address is UNIQUE and is always written lower-cased by createConversationIfNeeded,
    // giving one conversation per pin whatever its case.
    db.execSQL("CREATE TABLE " + TABLE_CONVERSATION + " (" +
      "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
      "recipient_address TEXT UNIQUE," +
      "unsent_composed_message TEXT," +
      "last_message_id INTEGER," +
      "unread_count INTEGER," +
      "timestamp INTEGER" +
      ");");

    // packet_id is UNIQUE and is the key that every status and attachment setter below matches on.
    db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " (" +
      "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
      "conversation_id INTEGER," +
      "packet_id TEXT UNIQUE," +
      "type INTEGER," +
      "body TEXT," +
      "attachment_ref TEXT," +
      "attachment_name TEXT," + // file name
      "attachment_type INTEGER," +
      "attachment_status INTEGER," +
      // none, pending, failed, succeeded
      "attachment_local_file TEXT," + // uri of the downloaded file
      "attachment_filesize INTEGER," +
      "attachment_duration INTEGER," +
      "status INTEGER," +
      "receipt INTEGER," +
      "timestamp INTEGER" +
      ");");
  }

  /**
   * The steps are separate ifs in ascending order rather than else-ifs, so an old database runs
   * every later step: oldVersion 2 runs the pin lowering and the attachment columns, while
   * oldVersion 4 runs nothing.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    if (oldVersion < 2)
    {
      db.execSQL("ALTER TABLE " + TABLE_CONTACT + " ADD COLUMN updated_at INTEGER;");
    }
    if (oldVersion < 3)
    {
      db.execSQL("UPDATE " + TABLE_CONTACT + " SET pin=LOWER(pin);");
    }
    if (oldVersion < 4)
    {
      db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN attachment_ref TEXT;");
      db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN attachment_name TEXT;");
      db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN attachment_type INTEGER;");
      db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN attachment_status INTEGER;");
      db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN attachment_local_file TEXT;");
      db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN attachment_filesize INTEGER;");
      db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN attachment_duration INTEGER;");
    }
  }

  /**
   * @param pin
   *          The address(pin) of the recipient
   * 
   * @return The conversation id, or 0 if the pin is empty
   */
  public long createConversationIfNeeded(String pin)
  {
    if (TextUtils.isEmpty(pin))
    {
      return 0L;
    }

    SQLiteDatabase db = getWritableDatabase();
    // Stays 0 if the query returns no cursor; db.insert returns -1 when the insert fails, and that
    // value is passed back unchanged.
    long conversationId = 0;
    // The lookup compares against the lower-cased pin, and the row is stored with it.
    Cursor c = db.query(TABLE_CONVERSATION, new String[] { "_id" }, "recipient_address=?", new String[] { pin.toLowerCase() }, null, null, null);

    if (c != null)
    {
      // An existing row wins, so calls with "ABC" and then "abc" return the same id.
      if (c.moveToFirst())
      {
        conversationId = c.getLong(0);
      }
      else
      {
        ContentValues values = new ContentValues();
        values.put("recipient_address", pin.toLowerCase());

        conversationId = db.insert(TABLE_CONVERSATION, null, values);
      }
      c.close();
    }

    return conversationId;
  }

  /**
   * @param conversationId
   *          The conversation of the message
   * @param packetID
   *          The packet ID of the message
   * @param status
   *          The new status of the message
   */
  public void setMessageStatus(long conversationId, String packetID, int status)
  {
    if (TextUtils.isEmpty(packetID))
    {
      return;
    }

    ContentValues values = new ContentValues(1);

    values.put("status", status);

    SQLiteDatabase db = getWritableDatabase();
    // The "status < ?" clause lets the status only rise: with a stored status of 2, a call with 1
    // matches no row, while a call with 3 updates it.
    db.update(TABLE_MESSAGE, values, "status < ? AND packet_id=?", new String[] { Integer.toString(status), packetID });
  }

  /**
   * @param packetID
   *          The packet ID of the message
   * @param status
   *          The new status of the attachment
   */
  public void setAttachmentStatus(String packetID, int status)
  {
    if (TextUtils.isEmpty(packetID))
    {
      return;
    }

    ContentValues values = new ContentValues(1);

    values.put("attachment_status", status);

    SQLiteDatabase db = getWritableDatabase();
    // Overwrites the attachment status with no ordering check, unlike setMessageStatus.
    db.update(TABLE_MESSAGE, values, "packet_id=?", new String[] { packetID });
  }

  /**
   * @param packetID
   *          The packet ID of the message
   * @param filename
   *          The local filename of the downloaded attachment
   */
  public void setAttachmentDownloaded(String packetID, String filename)
  {
    if (TextUtils.isEmpty(packetID))
    {
      return;
    }

    ContentValues values = new ContentValues(1);

    // Both columns go out in one update, so a row is never marked SUCCEEDED without its file URI.
    values.put("attachment_status", ATTACHMENT_STATUS_SUCCEEDED);
    values.put("attachment_local_file", filename);

    SQLiteDatabase db = getWritableDatabase();
    db.update(TABLE_MESSAGE, values, "packet_id=?", new String[] { packetID });
  }

  /**
   * @param packetID
   *          The packet ID of the message
   * 
   * @return A cursor over the type of the attachment
   */
  public Cursor getAttachmentType(String packetID)
  {
    if (TextUtils.isEmpty(packetID))
    {
      return null;
    }

    SQLiteDatabase db = getWritableDatabase();
    // The caller owns the returned cursor and must close it; it has no rows when the packet ID is
    // unknown.
    return db.query(TABLE_MESSAGE, new String[] { "attachment_type" }, "packet_id=?", new String[] { packetID }, null, null,
      null);
  }

  /**
   * @param packetID
   *          The packet ID of the message
   * 
   * @return The uri to the local file
   */
  public Uri getAttachmentLocalFile(String packetID)
  {
    if (TextUtils.isEmpty(packetID))
    {
      return null;
    }
    
    SQLiteDatabase db = getWritableDatabase();
    Cursor cursor =
      db.query(TABLE_MESSAGE, new String[] { "attachment_local_file" }, "packet_id=?", new String[] { packetID }, null, null,
        null);
    // The cursor is closed on both branches; null comes back for an unknown packet or an empty
    // stored value, and otherwise the stored string is parsed as a Uri.
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        String file = cursor.getString(0);
        cursor.close();
        return (TextUtils.isEmpty(file) ? null : Uri.parse(file));
      }
      else
      {
        cursor.close();
      }
    }
    
    return null;
  }
}
