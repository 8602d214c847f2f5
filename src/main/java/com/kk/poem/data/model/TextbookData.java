package com.kk.poem.data.model;

public class TextbookData {
	/**
	 * One textbook row. indexLabel stays null unless flag bit 2 was asked for.
	 */
	public static class TextbookBean {
		public int id;
		public String name;
		/** The short label of the side index, e.g. "七上" for 七年级上册. */
		public String indexLabel;
	}
}
