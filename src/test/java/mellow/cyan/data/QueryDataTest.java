package mellow.cyan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
		TestSupport.openStore();
		QueryData data = new QueryData(RuntimeEnvironment.getApplication());
		assertNull(data.select("User"));
		data.update("User", "{\"Account\":\"a\"}");
		data.update("User", "{\"Account\":\"b\"}");
		data.insert("Timer", "42");
		assertEquals("{\"Account\":\"b\"}", data.select("User"));
		assertEquals("42", data.select("Timer"));
		data.delete("User");
		assertNull(data.select("User"));
		assertEquals("42", data.select("Timer"));
	}
}
