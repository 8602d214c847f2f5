/*
 * Keeps the search history through the content provider. addHistory removes any row for the poem
 * and inserts a fresh one, and getHistory reads the rows back newest first by _id. Both catch
 * every exception and report it, so callers never see an error, only a missing write or a short
 * list.
 */
package com.kk.poem.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kk.poem.report.Analytics;

import java.util.LinkedList;
import java.util.List;

/**
 * The search history: one row a poem in the search_history table, through
 * PoemProvider.SEARCH_HISTORY_URI.
 */
public class HistoryStore {
	/**
	 * Column names of search_history as PoemDatabaseHelper creates it.
	 */
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_POEM_ID = "poem_id";
	private static final String COLUMN_TITLE = "title";
	private static final String COLUMN_AUTHOR = "author";
	private static final String COLUMN_TIME = "time";

	/**
	 * One row as getHistory returns it; the time column is not read.
	 */
	public static class Entry {
		public int poemId;
		public String title;
		public String author;
	}

	/** Adds the poem as the newest entry, replacing an older entry of the same poem. */
	public static void addHistory(Context context, int poemId, String title, String author) {
		try {
			ContentResolver contentResolver = context.getContentResolver();
			// Deleting first keeps one row per poem; the insert then gets a new, larger _id, so
			// the poem moves to the front.
			contentResolver.delete(PoemProvider.SEARCH_HISTORY_URI, COLUMN_POEM_ID + " = ?",
					new String[] { String.valueOf(poemId) });
			ContentValues values = new ContentValues();
			values.put(COLUMN_POEM_ID, poemId);
			values.put(COLUMN_TITLE, title);
			values.put(COLUMN_AUTHOR, author);
			// time is stored but plays no part in the ordering.
			values.put(COLUMN_TIME, System.currentTimeMillis());
			contentResolver.insert(PoemProvider.SEARCH_HISTORY_URI, values);
		} catch (Exception e) {
			// The first frame of a new Throwable is this method at this line, so the report names
			// where the error was caught.
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		}
	}

	/** The entries, newest first. */
	public static List<Entry> getHistory(Context context) {
		List<Entry> entries = new LinkedList<Entry>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(PoemProvider.SEARCH_HISTORY_URI,
					new String[] { COLUMN_POEM_ID, COLUMN_TITLE, COLUMN_AUTHOR }, null, null,
					COLUMN_ID + " DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Entry entry = new Entry();
					entry.poemId = cursor.getInt(0);
					entry.title = cursor.getString(1);
					entry.author = cursor.getString(2);
					entries.add(entry);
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
		// After an error the list holds only the rows read before it, possibly none.
		return entries;
	}
}
