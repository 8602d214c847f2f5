package com.kk.poem.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.common.AppConfig;
import com.kk.poem.report.Analytics;

import java.io.File;

/**
 * One bundled database file under AppConfig.rootPath + "db/", opened read-only on first use.
 */
public abstract class DatabaseFile {
	private final String dbName;
	private SQLiteDatabase database;
	private String openPath;

	protected DatabaseFile(String dbName) {
		this.dbName = dbName;
	}

	/**
	 * rootPath is read on every call, so a changed root applies at once. The folder is created if
	 * it is missing.
	 */
	public String getDbDir() {
		String dir = AppConfig.rootPath + "db/";
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return dir;
	}

	public String getDbName() {
		return dbName;
	}

	public boolean exists() {
		return new File(getDbDir() + dbName).exists();
	}

	/** PRAGMA user_version of the file, 0 when it cannot be opened. */
	public int getVersion() {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return 0;
		}
		return db.getVersion();
	}

	/**
	 * Synchronized with getDatabase, so a close cannot run in the middle of an open.
	 */
	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
			openPath = null;
		}
	}

	/** The open database, or null when the file is missing or cannot be opened. */
	public synchronized SQLiteDatabase getDatabase() {
		String path = getDbDir() + dbName;
		boolean fileExists = new File(path).exists();
		// rootPath follows the download root, and a package may be deleted or replaced on disk:
		// a file opened under another path, or no longer there, is closed
		if (database != null && (!database.isOpen() || !path.equals(openPath) || !fileExists)) {
			close();
		}
		if (database == null) {
			if (!fileExists) {
				return null;
			}
			try {
				// NO_LOCALIZED_COLLATORS keeps Android from setting up its locale tables, which a
				// read-only file cannot receive.
				database = SQLiteDatabase.openDatabase(path, null,
						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				openPath = path;
			} catch (Exception e) {
				StackTraceElement ste = new Throwable().getStackTrace()[0];
				Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
			}
		}
		return database;
	}

	/** The content column of the row with this id in the given table, null when missing. */
	protected String queryText(String table, int id) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return null;
		}
		String text = null;
		Cursor cursor = null;
		try {
			// The id goes in as a bind argument. Any error is reported and gives null, the same as
			// a missing row.
			cursor = db.query(table, new String[] { "content" }, "_id = ?",
					new String[] { String.valueOf(id) }, null, null, null);
			if (cursor.moveToFirst()) {
				text = cursor.getString(0);
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return text;
	}
}
