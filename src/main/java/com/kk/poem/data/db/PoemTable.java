package com.kk.poem.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.poem.report.Analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The poem table of wyw.db: _id, title, author, dynasty, type, era, textbook, stage,
 * stage_order, content, summary, score.
 */
public class PoemTable {
	public static final String TABLE_NAME = "poem";
	/** Flag bits (column masks); 65535 asks for every column. */
	public static final long FLAG_ID = 1L;
	public static final long FLAG_TITLE = 1L << 1;
	public static final long FLAG_AUTHOR = 1L << 2;
	public static final long FLAG_CONTENT = 1L << 3;
	public static final long FLAG_DYNASTY = 1L << 5;
	public static final long FLAG_STAGE = 1L << 8;
	public static final long FLAG_SUMMARY = 1L << 12;
	public static final long FLAG_SCORE = 1L << 13;

	public static class Poem {
		public int id;
		public String title;
		public String author;
		public String dynasty;
		public String content;
		public String stage;
		public String summary;
		public int score;
	}

	/** The poems with these ids, in id order; null when the query fails. */
	static List<Poem> query(SQLiteDatabase db, int[] poemIds, long flags) {
		// One placeholder per id: {3, 9} gives "_id IN (?, ?)" with args {"3", "9"}. A repeated id
		// still returns one row.
		StringBuilder selection = new StringBuilder("_id IN (");
		String[] args = new String[poemIds.length];
		for (int i = 0; i < poemIds.length; i++) {
			selection.append(i == 0 ? "?" : ", ?");
			args[i] = String.valueOf(poemIds[i]);
		}
		selection.append(")");
		String sql = "SELECT " + TextUtils.join(", ", columns(flags, "score")) + " FROM " + TABLE_NAME
				+ " WHERE " + selection + " ORDER BY _id";
		return read(db, sql, args, flags);
	}

	/**
	 * The poems whose title, author or content holds the keyword, best first: ranked by the match
	 * weight (title 3000, author 2000, content 1000) plus the poem's own score. The score is the
	 * poem's own score, on the same scale as the index hits.
	 */
	static List<Poem> search(SQLiteDatabase db, String keyword, long flags) {
		// ?1 is reused by all three LIKEs, so one argument binds them. CASE takes the first match:
		// a title hit with score 50 ranks 3050, and a content-only hit ranks 1050. Ties are
		// ordered by _id.
		String sql = "SELECT " + TextUtils.join(", ", columns(flags, "score")) + " FROM (SELECT *, CASE"
				+ " WHEN title LIKE ?1 THEN 3000 WHEN author LIKE ?1 THEN 2000 ELSE 1000 END + score AS rank"
				+ " FROM " + TABLE_NAME + " WHERE title LIKE ?1 OR author LIKE ?1 OR content LIKE ?1)"
				+ " ORDER BY rank DESC, _id";
		return read(db, sql, new String[] { "%" + keyword + "%" }, flags);
	}

	/** The columns the flags ask for (only _id when none); the score comes as "score". */
	public static String[] columns(long flags, String scoreColumn) {
		List<String> columns = new ArrayList<String>();
		if ((flags & FLAG_ID) != 0) {
			columns.add("_id");
		}
		if ((flags & FLAG_TITLE) != 0) {
			columns.add("title");
		}
		if ((flags & FLAG_AUTHOR) != 0) {
			columns.add("author");
		}
		if ((flags & FLAG_CONTENT) != 0) {
			columns.add("content");
		}
		if ((flags & FLAG_DYNASTY) != 0) {
			columns.add("dynasty");
		}
		if ((flags & FLAG_STAGE) != 0) {
			columns.add("stage");
		}
		if ((flags & FLAG_SUMMARY) != 0) {
			columns.add("summary");
		}
		if ((flags & FLAG_SCORE) != 0) {
			columns.add(scoreColumn + " AS score");
		}
		if (columns.isEmpty()) {
			columns.add("_id");
		}
		return columns.toArray(new String[columns.size()]);
	}

	/**
	 * Any failure, even part way through the rows, gives null, never a partial list. Fields whose
	 * bit is not set keep 0 or null.
	 */
	private static List<Poem> read(SQLiteDatabase db, String sql, String[] args, long flags) {
		List<Poem> poems = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			poems = new ArrayList<Poem>(cursor.getCount());
			while (cursor.moveToNext()) {
				Poem poem = new Poem();
				if ((flags & FLAG_ID) != 0) {
					poem.id = cursor.getInt(cursor.getColumnIndex("_id"));
				}
				if ((flags & FLAG_TITLE) != 0) {
					poem.title = cursor.getString(cursor.getColumnIndex("title"));
				}
				if ((flags & FLAG_AUTHOR) != 0) {
					poem.author = cursor.getString(cursor.getColumnIndex("author"));
				}
				if ((flags & FLAG_CONTENT) != 0) {
					poem.content = cursor.getString(cursor.getColumnIndex("content"));
				}
				if ((flags & FLAG_DYNASTY) != 0) {
					poem.dynasty = cursor.getString(cursor.getColumnIndex("dynasty"));
				}
				if ((flags & FLAG_STAGE) != 0) {
					poem.stage = cursor.getString(cursor.getColumnIndex("stage"));
				}
				if ((flags & FLAG_SUMMARY) != 0) {
					poem.summary = cursor.getString(cursor.getColumnIndex("summary"));
				}
				if ((flags & FLAG_SCORE) != 0) {
					poem.score = cursor.getInt(cursor.getColumnIndex("score"));
				}
				poems.add(poem);
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
			poems = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return poems;
	}
}
