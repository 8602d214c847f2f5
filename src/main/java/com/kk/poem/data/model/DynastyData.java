/*
 * Holds one dynasty row; unrequested columns leave id 0 and name null.
 */
package com.kk.poem.data.model;

public class DynastyData {
	public static class DynastyBean {
		public int id;
		public String name;
	}
}
