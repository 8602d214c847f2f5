package com.kk.poem.data.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * wyw.db: the poems, the category tables and the first-character index.
 */
public class MainDatabaseFile extends DatabaseFile {
	/**
	 * Created eagerly, but the file is opened only on the first query.
	 */
	private static final MainDatabaseFile INSTANCE = new MainDatabaseFile();

	private MainDatabaseFile() {
		super("wyw.db");
	}

	public static MainDatabaseFile getInstance() {
		return INSTANCE;
	}

	/** The index entry of a character's code point; null when there is none. */
	public IndexTable.Entry getIndex(int key, long flags) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return null;
		}
		return IndexTable.query(db, key, flags);
	}

	/** The poems with these ids, with the columns the flags ask for; null on failure. */
	public List<PoemTable.Poem> queryPoems(int[] poemIds, long flags) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return null;
		}
		return PoemTable.query(db, poemIds, flags);
	}

	/** Keyword search over title, author and content, highest score first; null on failure. */
	public List<PoemTable.Poem> queryPoems(String keyword, long flags) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return null;
		}
		return PoemTable.search(db, keyword, flags);
	}
}
