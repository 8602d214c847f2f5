package com.kk.poem.database.beijing;

import com.kk.poem.data.db.DatabaseFile;

/**
 * wyw_beijing.db: the background (背景) text of a poem, table beijing (_id = poem id, content).
 */
public class BeijingDatabaseFile extends DatabaseFile {
	/**
	 * Created eagerly; the file in the db folder is opened only on the first getText.
	 */
	private static final BeijingDatabaseFile INSTANCE = new BeijingDatabaseFile();

	private BeijingDatabaseFile() {
		super("wyw_beijing.db");
	}

	public static BeijingDatabaseFile getInstance() {
		return INSTANCE;
	}

	/** The text for this poem, null when the file or the poem's text is missing. */
	public String getText(int poemId) {
		// The lookup key is the same poem id as in wyw.db. A read error also gives null.
		return queryText("beijing", poemId);
	}
}
