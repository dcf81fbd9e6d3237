/*
 * Checks SetDNSDbHelper under Robolectric's Android in two ways. First, the preset DNS rows must
 * match the dns_array resource in count and follow the Preferences option order. Second, an older
 * database already on disk must be upgraded in place. The upgrade test writes its own version-1
 * table before the helper is built, so the helper finds an existing file rather than starting
 * empty.
 */
package uk.co.belravan.setDNS;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.belravan.setDNS.db.SetDNSDbHelper;

@RunWith(RobolectricTestRunner.class)
public class SetDNSDbHelperTest extends AppTestBase {
	@Test
	public void presetsComeFromTheArraysInOptionOrder() {
		SetDNSDbHelper helper = new SetDNSDbHelper(app);
		Cursor c = helper.getDNSValues();
		String[] labels = app.getResources().getStringArray(R.array.dns_array);
		assertEquals(labels.length, c.getCount());
		// Row position equals the option constant, so the cursor can be moved straight to
		// OPTION_FAMILY.
		c.moveToPosition(Preferences.OPTION_FAMILY);
		assertEquals("Family", c.getString(c.getColumnIndex("label")));
		assertEquals("208.67.220.123", c.getString(c.getColumnIndex("dns2")));
		c.close();
		helper.close();
	}

	@Test
	public void upgradeFromVersionOneChangesOnlyFoolDnsSecondServer() {
		File path = app.getDatabasePath("setDns");
		// The databases folder may not exist yet in the test file system, and without it the file
		// cannot be opened.
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE dns (_id NUMBER, label TEXT, dns1 TEXT, dns2 TEXT)");
		String insert = "INSERT INTO dns VALUES (?, ?, ?, ?)";
		old.execSQL(insert, new Object[] { 0, "Google", "8.8.8.8", "8.8.4.4" });
		old.execSQL(insert, new Object[] { 2, "FoolDNS", "87.118.111.215", "213.187.11.62" });
		// Version 1 marks this file as the old schema the helper must bring forward.
		old.setVersion(1);
		old.close();

		SetDNSDbHelper helper = new SetDNSDbHelper(app);
		helper.initializeDB();
		Cursor c = helper.getDNSValues();
		// The test expects the upgrade to keep the two old rows rather than reseed every preset.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// Columns are read by index: 2 is dns1 and 3 is dns2, as the CREATE TABLE above orders
		// them.
		assertEquals("8.8.4.4", c.getString(3));
		c.moveToNext();
		assertEquals("87.118.111.215", c.getString(2));
		assertEquals("80.79.54.55", c.getString(3));
		c.close();
		helper.close();
	}
}
