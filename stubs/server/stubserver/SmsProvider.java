// Stand-in for the device's SMS and MMS store (the providers of content://sms and content://mms-sms): threads, their addresses and SMS messages.
package stubserver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import java.util.List;

public class SmsProvider extends ContentProvider {
	/** The authorities to register it under, as the device has them. */
	public static final String AUTHORITIES = "sms;mms-sms";
	private static final String[] BOXES = { "", "inbox", "sent", "draft", "outbox" };
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
		db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)");
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER, read INTEGER DEFAULT 0,"
				+ " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, body TEXT, service_center TEXT)");
		// A thread's snippet and date are those of its latest message; its messages as the mixed SMS/MMS list gives them.
		db.execSQL("CREATE VIEW conversations AS SELECT t._id AS _id, recipient_ids, (SELECT body FROM sms WHERE thread_id=t._id ORDER BY date DESC"
				+ " LIMIT 1) AS snippet, (SELECT MAX(date) FROM sms WHERE thread_id=t._id) AS date FROM threads t");
		// SMS rows only, with m_type always null: the device's mixed list also holds MMS rows,
		// which this store never has.
		db.execSQL("CREATE VIEW messages AS SELECT *, 'sms' AS transport_type, NULL AS m_type FROM sms");
		return true;
	}

	/** conversations[?simple=true], conversations/N, canonical-addresses (mms-sms); sms, sms/conversations/N, sms/N. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> p = uri.getPathSegments();
		String table = "sms";
		if (uri.getAuthority().equals("mms-sms")) {
			// The simple=true parameter is ignored, so both forms give this view, while the
			// device's simple list has more columns, such as message_count and read.
			table = p.get(0).equals("canonical-addresses") ? "canonical_addresses" : p.size() == 1 ? "conversations" : "messages";
			sortOrder = sortOrder == null && p.size() == 2 ? "date" : sortOrder;
		}
		return db.query(table, projection, where(uri, selection), args(uri, args), null, null, sortOrder);
	}

	/** sms and sms/inbox, sent, draft, outbox: the thread is the address's unless given. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		String box = uri.getPathSegments().isEmpty() ? "" : uri.getLastPathSegment();
		for (int i = 1; i < BOXES.length; i++) {
			if (BOXES[i].equals(box)) {
				v.put("type", i);
			}
		}
		if (!v.containsKey("date")) {
			v.put("date", System.currentTimeMillis());
		}
		if (!v.containsKey("thread_id")) {
			v.put("thread_id", threadOf(v.getAsString("address")));
		}
		long id = db.insert("sms", null, v);
		changed();
		return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}

	/** The thread of one address, made if new, as the device's Threads.getOrCreateThreadId does. */
	private long threadOf(String address) {
		long a = find("SELECT _id FROM canonical_addresses WHERE address=?", address);
		if (a < 0) {
			ContentValues c = new ContentValues();
			c.put("address", address);
			a = db.insert("canonical_addresses", null, c);
		}
		long t = find("SELECT _id FROM threads WHERE recipient_ids=?", Long.toString(a));
		if (t < 0) {
			ContentValues c = new ContentValues();
			c.put("recipient_ids", Long.toString(a));
			t = db.insert("threads", null, c);
		}
		return t;
	}

	private long find(String sql, String arg) {
		try (Cursor c = db.rawQuery(sql, new String[] { arg })) {
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	/** The rows a URI names, as a selection and its value: sms/N, sms/conversations/N, mms-sms conversations/N; null for all. */
	private static String[] rows(Uri uri) {
		List<String> p = uri.getPathSegments();
		if (p.size() == 2 && p.get(0).equals("conversations")) {
			return new String[] { "thread_id=?", p.get(1) };
		}
		return p.size() == 1 && uri.getAuthority().equals("sms") ? new String[] { "_id=?", p.get(0) } : null;
	}

	private static String where(Uri uri, String selection) {
		String[] r = rows(uri);
		return r == null ? selection : DatabaseUtils.concatenateWhere(r[0], selection);
	}

	private static String[] args(Uri uri, String[] args) {
		String[] r = rows(uri);
		return r == null ? args : args == null ? new String[] { r[1] } : DatabaseUtils.appendSelectionArgs(new String[] { r[1] }, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = db.update("sms", values, where(uri, selection), args(uri, args));
		changed();
		return n;
	}

	/** mms-sms conversations/N deletes the thread too. */
	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = db.delete("sms", where(uri, selection), args(uri, args));
		if (uri.getAuthority().equals("mms-sms")) {
			db.delete("threads", "_id=?", new String[] { uri.getLastPathSegment() });
		}
		changed();
		return n;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
		getContext().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, where the device's SMS provider gives each one's MIME type.
		return null;
	}
}
