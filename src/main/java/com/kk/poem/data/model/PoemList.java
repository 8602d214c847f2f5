/*
 * One poem of a list page, filled only from the columns that were selected.
 */
package com.kk.poem.data.model;

public class PoemList {
	public static class Item {
		public int id;
		public String title;
		public String author;
		public String dynasty;
		public String summary;
		public String stage;
	}
}
