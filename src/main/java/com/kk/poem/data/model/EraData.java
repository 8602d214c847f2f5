/*
 * Holds one era row; unrequested columns leave id 0 and name null.
 */
package com.kk.poem.data.model;

public class EraData {
	public static class EraBean {
		public int id;
		public String name;
	}
}
