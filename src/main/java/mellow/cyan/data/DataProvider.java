/*
 * Content provider over one SQLite table, "qianbian" in "qb.db", with columns id_auto, name and
 * content. initData runs from the SqlHelper constructor inside onCreate. It sets the package and
 * table names, the static uri that QueryData uses, and a matcher where the table path is code 1
 * and table/# is code 2. For code 2, query, delete and update add id_auto=<id> to the caller's
 * selection. insert, delete and update notify content observers of the affected uri.
 */
package mellow.cyan.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import mellow.cyan.tools.LogSwitch;

/**
 * @see 本地数据提供商
 * 
 */
public class DataProvider extends ContentProvider {
	private final String TAG = getClass().getSimpleName();
	private SqlHelper helper;
	/**
	 * Stays null until this provider's onCreate has run initData, and every QueryData call depends
	 * on it.
	 */
	public static Uri uri;
	private UriMatcher matcher;
	private String nameTable;
	private String namePackage;

	@Override
	public String getType(Uri uri) {
		// Code 2 (a single row by id) reports an item MIME type; every other uri reports a
		// directory type.
		return (matcher.match(uri) == 2 ? "vnd.android.cursor.item/vnd."
				: "vnd.android.cursor.dir/vnd.") + namePackage + "." + nameTable;
	}

	@Override
	public boolean onCreate() {
		// Constructing the helper also runs initData, so names, uri and matcher are ready once
		// this line returns.
		helper = new SqlHelper(getContext());
		return false;
	}

	@Override
	public Uri insert (Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getReadableDatabase();
		long rowId = db.insert(nameTable, null, values);

		// The row id from insert is appended as-is; SQLiteDatabase.insert returns -1 when the
		// insert fails.
		Uri rowUri = ContentUris.withAppendedId(uri, rowId);
		getContext().getContentResolver().notifyChange(rowUri, null);
		LogSwitch.v(TAG, "insert", null);
		return rowUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		int match = matcher.match(uri);
		SQLiteDatabase db = helper.getReadableDatabase();
		if (match == 2) {
			// Segment 0 is the table name and segment 1 is the numeric id matched by "#".
			String id = uri.getPathSegments().get(1);
			if (selection != null) {
				selection = selection + " and id_auto=" + id;
			} else {
				selection = "id_auto=" + id;
			}
		}
		count = db.delete(nameTable, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		LogSwitch.v(TAG, "delete", null);
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = helper.getReadableDatabase();
		qb.setTables(nameTable);
		int match = matcher.match(uri);
		if (match == 2) {
			String id = uri.getPathSegments().get(1);
			if (selection != null) {
				selection = selection + " and id_auto=" + id;
			} else {
				selection = " id_auto=" + id;
			}
		}
		LogSwitch.v(TAG, "query", null);
		return qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		int match = matcher.match(uri);
		if (match == 2) {
			String id = uri.getPathSegments().get(1);
			if (selection != null) {
				selection = selection + " and id_auto=" + id;
			} else {
				selection = " id_auto=" + id;
			}
		}
		db.delete(nameTable, "name =?", new String[]{selection});
		count = db.update(nameTable, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		LogSwitch.v(TAG, "update", null);
		return count;
	}

	private void initData() {
		this.namePackage = getContext().getPackageName();
		this.nameTable = "qianbian";
		uri = Uri
				.parse("content://" + namePackage + "/" + nameTable);
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(namePackage, nameTable, 1);
		matcher.addURI(namePackage, nameTable + "/#", 2);
	}
	
	private class SqlHelper extends SQLiteOpenHelper {

		public SqlHelper(Context context) {
			// Database version 2; raising it triggers onUpgrade, which discards all stored rows.
			super(context, "qb.db", null, 2);
			initData();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			LogSwitch.w(TAG, "onCreated", null);
			// "if not exists" keeps this safe to run again from onUpgrade or on an existing file.
			String sql = "create table if not exists " + nameTable
					+ "(id_auto integer primary key autoincrement,"
					+ "name char(20),"// 名字
					+ "content char(500)" // 字符串内容
					+ ");";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade (SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Drops the whole table, so every stored record is lost before the empty table is
			// recreated.
			db.execSQL("drop table " + nameTable);
			onCreate(db);
			LogSwitch.w(TAG, "onUpgraded", null);
		}
	}

}
