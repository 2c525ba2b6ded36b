/*
 * Exercises QueryData's keyed records and DataProvider's per-row URIs against the one database
 * that TestSupport.openStore creates.
 */
package mellow.cyan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import mellow.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueryDataTest {

	/** Job 17: the user record goes through the provider: stored, replaced in place, read back, deleted. */
	@Test
	public void storesReplacesAndDeletesThroughTheProvider() {
		// Creates the provider before QueryData is built, because QueryData gets its address from
		// that provider.
		TestSupport.openStore();
		QueryData data = new QueryData(RuntimeEnvironment.getApplication());
		assertNull(data.select("User"));
		data.update("User", "{\"Account\":\"a\"}");
		// A second update of the same key replaces the first value instead of adding a row, so
		// select returns the b record.
		data.update("User", "{\"Account\":\"b\"}");
		data.insert("Timer", "42");
		assertEquals("{\"Account\":\"b\"}", data.select("User"));
		assertEquals("42", data.select("Timer"));
		// Deleting User leaves Timer untouched, so deletion applies per key.
		data.delete("User");
		assertNull(data.select("User"));
		assertEquals("42", data.select("Timer"));

		// A row's own address reads, updates and deletes that row.
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("content", "43");
		// insert returns the new row's own URI, which the query, update and delete below use.
		Uri row = resolver.insert(DataProvider.uri, values);
		try (Cursor cursor = resolver.query(row, new String[] {"content"}, null, null, null)) {
			assertEquals(1, cursor.getCount());
		}
		values.put("content", "44");
		// Both the row URI and the selection content = 43 must match, so exactly one row changes.
		assertEquals(1, resolver.update(row, values, "content = ?", new String[] {"43"}));
		assertEquals(1, resolver.delete(row, null, null));
		// Timer still reads 42, so the row-URI calls touched only their own row.
		assertEquals("42", data.select("Timer"));
	}
}
