package com.kk.poem.database.yiwen;

import com.kk.poem.data.db.DatabaseFile;

/**
 * wyw_yiwen.db: the translation (译文) text of a poem, table yiwen (_id = poem id, content).
 */
public class YiwenDatabaseFile extends DatabaseFile {
	/**
	 * Created eagerly; the file in the db folder is opened only on the first getText.
	 */
	private static final YiwenDatabaseFile INSTANCE = new YiwenDatabaseFile();

	private YiwenDatabaseFile() {
		super("wyw_yiwen.db");
	}

	public static YiwenDatabaseFile getInstance() {
		return INSTANCE;
	}

	/** The text for this poem, null when the file or the poem's text is missing. */
	public String getText(int poemId) {
		// The lookup key is the same poem id as in wyw.db. A read error also gives null.
		return queryText("yiwen", poemId);
	}
}
