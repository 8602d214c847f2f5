/*
 * Turns a byte count into a readable size string by picking the largest 1024-based unit that the
 * value reaches and printing up to two decimals; for example, 1536 gives 1.5 KB.
 */
package com.lorvalin.ads.core;

import java.text.DecimalFormat;

public class FileSizeFormat {
	private static final long KB = 1024L;
	private static final long MB = KB * 1024L;
	private static final long GB = MB * 1024L;
    private static final long TB = GB * 1024L;

	/**
	 * 自动把一定大小的文件转换成KB, MB, GB, TB
	 * 
	 * @param size
	 * @return
	 */
	public static String formatSize(long size) {
		long scope[] = {TB, GB, MB, KB, 1};
		String sizeUnit[] = {"TB", "GB", "MB", "KB", "B"};
		// Zero and negative sizes all print as 0 B. Any other value at least matches the final
		// scope of 1, so the loop returns.
		if (size >= 1) {
			for (int i = 0; i < scope.length; i++) {
				if (size >= scope[i]) {
					return formatUnit(size, scope[i], sizeUnit[i]);
				}
			}
		} else {
			return "0" + " " + sizeUnit[sizeUnit.length-1];
		}
		return null;
	}

	private static String formatUnit(long size, long unitSize, String unit) {
		double sizeResult = unitSize > 1 ? (size / (double)unitSize) : (size);
		DecimalFormat format = new DecimalFormat("#.##");
		return format.format(sizeResult) + " " + unit;
	}
}
