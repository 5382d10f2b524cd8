/*
 * Exercises the local business cache through DatabaseHelper's static methods against a real SQLite
 * database under Robolectric. The test builds rows from key/value pairs and reads them back as
 * name, tel and price. It re-inserts an existing id to check that values merge, then checks
 * lookups and the counts that the delete calls return.
 */
package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrivik.oil.db.DatabaseHelper;
import com.dalrivik.oil.db.DbMetaData;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local business cache. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * Pairs go key then value, so business("id", "101", "name", "x") gives {id=101, name=x}. The
	 * arguments must come in pairs, because an odd count makes keysAndValues[i + 1] run past the
	 * end.
	 */
	private static HashMap<String, String> business(String... keysAndValues) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Returns name, tel and price in that order. It fails the test when the id has no row, and the
	 * finally block closes the cursor in that case too.
	 */
	private static String[] row(SQLiteDatabase db, String id) {
		Cursor c = DatabaseHelper.getBusinessById(db, id, new String[] { "name", "tel", "price" });
		try {
			assertTrue(c.moveToFirst());
			return new String[] { c.getString(0), c.getString(1), c.getString(2) };
		} finally {
			c.close();
		}
	}

	@Test
	public void insertUpdateReadAndDelete() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), DbMetaData.DB_NAME)
				.getWritableDatabase();
		DatabaseHelper.insertBusiness(db, business("id", "101", "name", "中石化徐汇站", "tel", "021-1234", "price", "7.20"));
		DatabaseHelper.insertBusiness(db, business("id", "102", "name", "壳牌漕溪路站"));
		assertEquals("[中石化徐汇站, 021-1234, 7.20]", java.util.Arrays.toString(row(db, "101")));

		// the same id again: updated, and the columns it leaves out or empty keep their values
		DatabaseHelper.insertBusiness(db, business("id", "101", "price", "7.05", "tel", ""));
		assertEquals("[中石化徐汇站, 021-1234, 7.05]", java.util.Arrays.toString(row(db, "101")));

		Cursor found = DatabaseHelper.getBusinessById(db, "102");
		assertEquals(1, found.getCount());
		found.close();
		Cursor missing = DatabaseHelper.getBusinessById(db, "999");
		assertFalse(missing.moveToFirst());
		missing.close();

		// The return value is the number of rows deleted: 1 the first time, 0 once the row is
		// gone.
		assertEquals(1, DatabaseHelper.deleteByIdBusiness(db, "101"));
		assertEquals(0, DatabaseHelper.deleteByIdBusiness(db, "101"));
		DatabaseHelper.insertBusiness(db, business("id", "103", "name", "BP龙华站"));
		// Rows 102 and 103 remain after 101 was deleted, which gives 2. A second call on the empty
		// table gives 0.
		assertEquals(2, DatabaseHelper.deleteAllBusiness(db));
		assertEquals(0, DatabaseHelper.deleteAllBusiness(db));
		db.close();
	}
}
