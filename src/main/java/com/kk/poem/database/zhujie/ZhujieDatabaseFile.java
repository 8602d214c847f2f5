package com.kk.poem.database.zhujie;

import com.kk.poem.data.db.DatabaseFile;

/**
 * wyw_zhujie.db: the annotations (注解) text of a poem, table zhujie (_id = poem id, content).
 */
public class ZhujieDatabaseFile extends DatabaseFile {
	/**
	 * Created eagerly; the file in the db folder is opened only on the first getText.
	 */
	private static final ZhujieDatabaseFile INSTANCE = new ZhujieDatabaseFile();

	private ZhujieDatabaseFile() {
		super("wyw_zhujie.db");
	}

	public static ZhujieDatabaseFile getInstance() {
		return INSTANCE;
	}

	/** The text for this poem, null when the file or the poem's text is missing. */
	public String getText(int poemId) {
		// The lookup key is the same poem id as in wyw.db. A read error also gives null.
		return queryText("zhujie", poemId);
	}
}
