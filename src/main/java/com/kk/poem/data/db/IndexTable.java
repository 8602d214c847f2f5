package com.kk.poem.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.poem.report.Analytics;

/**
 * The first-character index of wyw.db: table first_index (_id = code point of a character,
 * count, poem_ids = comma-separated ids of the poems whose title or author holds it).
 */
public class IndexTable {
	private static final String TABLE_NAME = "first_index";
	/** Flag bits: 0 count, 1 poem ids. */
	public static final long FLAG_COUNT = 1L;
	public static final long FLAG_POEM_IDS = 1L << 1;

	public static class Entry {
		public int count;
		public int[] poemIds;
	}

	/** The entry for this key, null when there is none or the query fails. */
	static Entry query(SQLiteDatabase db, int key, long flags) {
		Entry entry = null;
		Cursor cursor = null;
		try {
			// Both columns are always read; the flags only decide which ones are parsed.
			cursor = db.query(TABLE_NAME, new String[] { "count", "poem_ids" }, "_id = ?",
					new String[] { String.valueOf(key) }, null, null, null);
			if (cursor.moveToFirst()) {
				entry = new Entry();
				if ((flags & FLAG_COUNT) != 0) {
					// count stays 0 when bit 0 is not set.
					entry.count = cursor.getInt(0);
				}
				if ((flags & FLAG_POEM_IDS) != 0) {
					String ids = cursor.getString(1);
					// A null or empty list gives an empty array, not null, so callers can loop
					// over it.
					if (TextUtils.isEmpty(ids)) {
						entry.poemIds = new int[0];
					} else {
						// Spaces around each id are trimmed: "12, 7,30" gives {12, 7, 30}.
						String[] parts = ids.split(",");
						entry.poemIds = new int[parts.length];
						for (int i = 0; i < parts.length; i++) {
							entry.poemIds[i] = Integer.parseInt(parts[i].trim());
						}
					}
				}
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entry;
	}
}
