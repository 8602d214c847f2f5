/*
 * Creates the app's three tables when the database is first made and passes queries and writes
 * straight to SQLite; query opens the database for reading, and the other methods open it for
 * writing.
 */
package com.kk.poem.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database behind PoemProvider: setting (name, value), download
 * (DownloadTable.CREATE_TABLE_SQL) and search_history (poem_id, title, author, time).
 */
public class PoemDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * name is UNIQUE, so each setting has at most one row.
	 */
	public static final String CREATE_SETTING_SQL = "CREATE TABLE IF NOT EXISTS setting"
			+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT)";
	/**
	 * AUTOINCREMENT never reuses an _id, which lets HistoryStore order entries by _id.
	 */
	public static final String CREATE_SEARCH_HISTORY_SQL = "CREATE TABLE IF NOT EXISTS search_history"
			+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, poem_id INTEGER, title TEXT, author TEXT, time INTEGER)";

	public PoemDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database file is new; IF NOT EXISTS makes each statement
		// harmless if the table is already there.
		db.execSQL(CREATE_SETTING_SQL);
		db.execSQL(DownloadTable.CREATE_TABLE_SQL);
		db.execSQL(CREATE_SEARCH_HISTORY_SQL);
	}

	/**
	 * No statements run, so a change of version leaves every table and row as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor query(String table, String[] projection, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return getReadableDatabase().query(table, projection, selection, selectionArgs, groupBy, having,
				orderBy, limit);
	}

	public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 when SQLite rejects the row.
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String selection, String[] selectionArgs) {
		// update and delete return the number of rows they changed.
		return getWritableDatabase().update(table, values, selection, selectionArgs);
	}

	public int delete(String table, String selection, String[] selectionArgs) {
		return getWritableDatabase().delete(table, selection, selectionArgs);
	}
}
