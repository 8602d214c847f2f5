/*
 * Stores settings as text in name/value rows. Each getter reads through getValue and falls back to
 * its own default when the row is missing or unreadable. Each setter writes through setValue,
 * which updates the row or inserts it when none exists. Errors are reported and swallowed, so a
 * failed read looks like an unset value.
 */
package com.kk.poem.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.kk.poem.report.Analytics;

/**
 * The app's settings, kept as name/value rows of the setting table through PoemProvider.SETTING_URI.
 */
public class PrefsHelper {
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_VALUE = "value";

	/**
	 * The values stored in the name column; renaming a key leaves the value saved under the old
	 * key unread.
	 */
	private static final String KEY_FONT_SIZE = "font_size";
	private static final String KEY_HISTORY_ENABLED = "history_enabled";
	private static final String KEY_AUTO_DOWNLOAD = "auto_download";
	private static final String KEY_DOWNLOAD_ROOT = "download_root";

	/** 1 small, 2 medium (default), 3 big. */
	public static int getFontSize(Context context) {
		String value = getValue(context, KEY_FONT_SIZE);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				StackTraceElement ste = new Throwable().getStackTrace()[0];
				Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
			}
		}
		// Unset or unparsable values give 2; a stored number is returned as it is, even outside
		// 1–3.
		return 2;
	}

	/** True when the size was stored. */
	public static boolean saveFontSize(Context context, int fontSize) {
		return setValue(context, KEY_FONT_SIZE, String.valueOf(fontSize));
	}

	public static boolean isHistoryEnabled(Context context) {
		String value = getValue(context, KEY_HISTORY_ENABLED);
		// Unset means enabled; a stored value counts as true only for "true", in any case.
		return value == null || Boolean.parseBoolean(value);
	}

	public static void saveHistoryEnabled(Context context, boolean enabled) {
		setValue(context, KEY_HISTORY_ENABLED, String.valueOf(enabled));
	}

	public static boolean isAutoDownload(Context context) {
		String value = getValue(context, KEY_AUTO_DOWNLOAD);
		// Unset means off, so auto download runs only after it is turned on.
		return value != null && Boolean.parseBoolean(value);
	}

	public static void setAutoDownload(Context context, boolean autoDownload) {
		setValue(context, KEY_AUTO_DOWNLOAD, String.valueOf(autoDownload));
	}

	/** The folder that holds kkpoem_wyw/, without a trailing slash; the primary external storage by default. */
	public static String getDownloadRoot(Context context) {
		String value = getValue(context, KEY_DOWNLOAD_ROOT);
		if (value == null) {
			// An unset value falls back to the primary external storage path at the time of the
			// call.
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return value;
	}

	public static void setDownloadRoot(Context context, String downloadRoot) {
		setValue(context, KEY_DOWNLOAD_ROOT, downloadRoot);
	}

	private static String getValue(Context context, String name) {
		String value = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(PoemProvider.SETTING_URI,
					new String[] { COLUMN_VALUE }, COLUMN_NAME + " = ?", new String[] { name }, null);
			// Only the first row is read; name is UNIQUE, so there is at most one.
			if (cursor != null && cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// null means no row or an error, and the getters treat both as unset.
		return value;
	}

	private static boolean setValue(Context context, String name, String value) {
		boolean result = false;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(COLUMN_VALUE, value);
			// Update first and insert only when no row matched, so each name keeps one row; the
			// insert adds the name column, which the update did not need.
			if (contentResolver.update(PoemProvider.SETTING_URI, values, COLUMN_NAME + " = ?",
					new String[] { name }) > 0) {
				result = true;
			} else {
				values.put(COLUMN_NAME, name);
				result = contentResolver.insert(PoemProvider.SETTING_URI, values) != null;
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		}
		// false when neither write took effect or an exception was caught; saveHistoryEnabled and
		// setAutoDownload ignore it.
		return result;
	}
}
