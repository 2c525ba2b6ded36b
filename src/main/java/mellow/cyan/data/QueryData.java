/*
 * Name-keyed string store on top of DataProvider, where each record pairs a name with a content
 * string. select returns the content of the last matching row the cursor yields, or null. update
 * inserts when select finds nothing and otherwise updates the matching rows. getUserInfo parses
 * the "User" record and returns it only while its isLogined flag is true.
 */
package mellow.cyan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import mellow.cyan.tools.LogSwitch;

import org.json.JSONObject;

public class QueryData {

	private final String TAG = getClass().getSimpleName();
	private final Context context;

	public QueryData(Context context) {
		this.context = context;
	}

	public void insert(String name, String content) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("content", content);
		context.getContentResolver().insert(DataProvider.uri, values);
		LogSwitch.v(TAG, "insert", "value=" + values.toString());
	}

	public String select(String name) {
		LogSwitch.v(TAG, "select", null);
		String[] columns = new String[] { "content" };
		String selection = "name = ? ";
		String[] selectionArgs = new String[] { name };
		String result = null;
		Cursor cursor = context.getContentResolver().query(DataProvider.uri,
				columns, selection, selectionArgs, null);
		if (cursor != null && cursor.getCount() > 0) {
			// With several rows under one name, the last row in cursor order wins.
			cursor.moveToLast();
			result = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	public void update(String name, String newContent) {
		// Two separate provider calls: a lookup, then either an insert or an update.
		if (select(name) == null) {
			insert(name, newContent);
		} else {
			LogSwitch.v(TAG, "update", null);
			ContentValues values = new ContentValues();
			values.put("content", newContent);
			String selection = "name = ? ";
			String[] selectionArgs = new String[] { name };
			context.getContentResolver().update(DataProvider.uri, values,
					selection, selectionArgs);
		}
	}

	public void delete(String name) {
		LogSwitch.v(TAG, "delete", null);
		String selection = "name = ? ";
		String[] selectionArgs = new String[] { name };
		context.getContentResolver().delete(DataProvider.uri, selection,
				selectionArgs);
	}

	public JSONObject getUserInfo() {
		JSONObject object = null;
		try {
			String user = new QueryData(context).select("User");
			if (user != null) {
				object = new JSONObject(user);
				// A stored user whose isLogined is false or missing is treated as no user.
				if (!object.optBoolean("isLogined")) {
					object = null;
				}
			}
		} catch (Exception e) {
			// Unparseable JSON is only logged, and the method then returns null.
			LogSwitch.e(TAG, "onResume", e);
		}
		return object;
	}
}
