/*
 * Holds one type row; unrequested columns leave id 0 and name null.
 */
package com.kk.poem.data.model;

public class TypeData {
	public static class TypeBean {
		public int id;
		public String name;
	}
}
