/*
 * Keeps a SQLite database named setDns with one table, dns, where each row holds a label and two
 * DNS server strings. The constructor opens it at version 2. On first creation, onCreate fills the
 * table from three parallel string-array resources. onUpgrade from version 1 rewrites dns2 for the
 * FoolDNS row. initializeDB opens and closes the database once so that either callback runs, and
 * getDNSValues returns a cursor over every row.
 */
package uk.co.belravan.setDNS.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import uk.co.belravan.setDNS.R;

public class SetDNSDbHelper extends SQLiteOpenHelper {

	private final Context context;

	private static String DB_NAME = "setDns";
	private static int DB_VERSION = 2;
	public static final String DNS_TABLE_LABEL = "label";
	public static final String DNS_TABLE_DNS1 = "dns1";
	public static final String DNS_TABLE_DNS2 = "dns2";
	private static final String DNS_TABLE_NAME = "dns";
	private static final String DNS_TABLE_ID = "_id";

	private static final String DNS_TABLE_CREATE = "CREATE TABLE dns"
			+ " (_id NUMBER," + "label TEXT, dns1 TEXT, dns2 TEXT);";

	public SetDNSDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(DNS_TABLE_CREATE);

		// The three arrays are read by position, so row i takes element i of each; the second
		// label becomes _id 1. Both dns arrays need at least as many entries as dns_array, or
		// indexing throws ArrayIndexOutOfBoundsException and creation fails.
		String[] dnsLabels = context.getResources().getStringArray(
				R.array.dns_array);
		String[] dns1 = context.getResources().getStringArray(R.array.dns_dns1);
		String[] dns2 = context.getResources().getStringArray(R.array.dns_dns2);
		ContentValues values = new ContentValues();
		for (int i = 0; i < dnsLabels.length; i++) {
			values.clear();
			values.put(DNS_TABLE_ID, i);
			values.put(DNS_TABLE_LABEL, dnsLabels[i]);
			values.put(DNS_TABLE_DNS1, dns1[i]);
			values.put(DNS_TABLE_DNS2, dns2[i]);
			db.insert(DNS_TABLE_NAME, null, values);
		}

	}

	/**
	 * Update FoolDNS to it's new DNS2 of 80.79.54.55
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only change DB for version 1
		if (oldVersion == 1) {
			// The row is matched by exact label text, so every row labelled FoolDNS changes, and
			// none if no label matches; upgrades from any other old version change nothing.
			ContentValues args = new ContentValues();
			args.put(DNS_TABLE_DNS2, "80.79.54.55");
			db.update(DNS_TABLE_NAME, args, DNS_TABLE_LABEL + " = ?",
					new String[] { "FoolDNS" });
		}
	}

	public void initializeDB() {
		SQLiteDatabase db = null;
		try {

			// Opening the database is what makes SQLiteOpenHelper run onCreate or onUpgrade, so
			// nothing is read here.
			db = getReadableDatabase();

		} finally {
			if (db != null && db.isOpen())
				db.close();
		}

	}

	public Cursor getDNSValues() {
		SQLiteDatabase db = null;

		// The database is left open because the returned cursor reads from it; the caller owns the
		// cursor and must close it.
		db = getReadableDatabase();

		// This order fixes the cursor column indexes: 0 for _id, 1 for label, 2 for dns1 and 3 for
		// dns2.
		String[] columns = new String[] { DNS_TABLE_ID, DNS_TABLE_LABEL,
				DNS_TABLE_DNS1, DNS_TABLE_DNS2 };
		Cursor c = db.query(DNS_TABLE_NAME, columns, null, null, null, null,
				DNS_TABLE_ID + " ASC");

		return c;

	}
}
