// Stand-in for the device's address book (the ContactsContract provider): contacts, their mobile numbers and e-mail addresses.
package stubserver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class AddressBook extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
		return true;
	}

	/** Adds a contact; a value with '@' is an e-mail address, any other a mobile number. Returns its id. */
	public long add(String name, String... values) {
		ContentValues c = new ContentValues();
		c.put("display_name", name);
		long id = db.insert("contacts", null, c);
		for (String v : values) {
			boolean email = v.indexOf('@') >= 0;
			ContentValues d = new ContentValues();
			d.put("contact_id", id);
			d.put("mimetype", email ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
			d.put("data1", v);
			d.put("data2", email ? Email.TYPE_HOME : Phone.TYPE_MOBILE);
			db.insert("data", null, d);
		}
		return id;
	}

	/** contacts, data/phones and data/emails. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		if (path.equals("/contacts")) {
			return db.query("contacts", projection, selection, args, null, null, sortOrder);
		}
		String mime = path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE : path.equals("/data/emails") ? Email.CONTENT_ITEM_TYPE : null;
		if (mime == null) {
			return null;
		}
		String[] a = new String[(args == null ? 0 : args.length) + 1];
		a[0] = mime;
		if (args != null) {
			System.arraycopy(args, 0, a, 1, args.length);
		}
		// Rows hold only the data table's columns, so display_name cannot be asked for on
		// data/phones or data/emails as it can on the device.
		return db.query("data", projection, "mimetype=?" + (selection == null ? "" : " AND (" + selection + ")"), a, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, where the contacts provider gives each one's MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
