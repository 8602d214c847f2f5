package com.kk.poem.database.shangxi;

import com.kk.poem.data.db.DatabaseFile;

/**
 * wyw_shangxi.db: the appreciation (赏析) text of a poem, table shangxi (_id = poem id, content).
 */
public class ShangxiDatabaseFile extends DatabaseFile {
	/**
	 * Created eagerly; the file in the db folder is opened only on the first getText.
	 */
	private static final ShangxiDatabaseFile INSTANCE = new ShangxiDatabaseFile();

	private ShangxiDatabaseFile() {
		super("wyw_shangxi.db");
	}

	public static ShangxiDatabaseFile getInstance() {
		return INSTANCE;
	}

	/** The text for this poem, null when the file or the poem's text is missing. */
	public String getText(int poemId) {
		// The lookup key is the same poem id as in wyw.db. A read error also gives null.
		return queryText("shangxi", poemId);
	}
}
