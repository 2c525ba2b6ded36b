package mellow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import mellow.cyan.data.DataProvider;
import mellow.cyan.data.QueryData;
import mellow.stub.StubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What the job tests share: the stand-in server, storage as on a phone, waiting for answers. */
public final class TestSupport {
	public static final String VIP_MOBILE = "13800000001";
	public static final String VIP_PASSWORD = "vip123";
	public static final String USER_MOBILE = "13800000002";
	public static final String USER_PASSWORD = "user123";

	private TestSupport() {
	}

	/** A fresh stand-in server (its data read anew) on the port that the proxy setting names. */
	public static StubServer startServer() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A phone creates the manifest's provider at start; its onCreate sets DataProvider.uri, which QueryData uses.
		Robolectric.setupContentProvider(DataProvider.class, "cn.syvemex.qianbian");
		return new StubServer(Integer.getInteger("stub.server.port")) {
			@Override
			public synchronized void stop() {
				super.stop();
				// A phone keeps the app's database open; left open here, its finaliser reports a leak
				// in a later test, and the app's StrictMode policy (penaltyDeath) ends the test JVM.
				Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
						.query(DataProvider.uri, null, null, null, null);
				SQLiteDatabase database = ((SQLiteCursor) cursor).getDatabase();
				cursor.close();
				database.close();
			}
		}.start();
	}

	/** Runs the main looper until the condition holds; the app's requests answer on other threads. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The stored user record that LoginFragment writes after a good login, from the server's own user. */
	public static JSONObject storeLogin(StubServer server, String mobile, String password) throws Exception {
		JSONObject user = server.user(mobile);
		user.remove("password");
		user.put("Account", mobile);
		user.put("Pwd", password);
		user.put("State", true);
		user.put("isLogined", true);
		new QueryData(RuntimeEnvironment.getApplication()).update("User", user.toString());
		return user;
	}
}
