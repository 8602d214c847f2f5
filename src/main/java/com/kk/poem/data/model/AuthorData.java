package com.kk.poem.data.model;

public class AuthorData {
	/**
	 * One author row. Fields whose flag bit was not asked for stay 0 or null.
	 */
	public static class AuthorBean {
		public int id;
		public String name;
		/** The pinyin initial letter of the name, e.g. "L" for 李白. */
		public String initial;
	}
}
