/*
 * Static string helpers for URLs and the ad requests. They add, read, swap or drop the host part,
 * rewrite one query parameter, URL-encode and decode in UTF-8, and build an uppercase MD5 hex
 * digest and a two-digit time label. The host is whatever lies between "://" and the next "/", so
 * a port stays with it. setUrlParam removes a parameter where it was and appends it again at the
 * end with an encoded value, and addRandomParam builds on it. Failures are logged rather than
 * thrown, and the input or null comes back.
 */
package com.lorvalin.ads.core;

import android.util.Log;

import java.security.MessageDigest;
import java.util.Random;

public class UrlBuilder {
	private static final String TAG = "StrUtil";
	public final static byte[] CDATA_START = new byte[] { '<', '!', '[', 'C', 'D', 'A', 'T', 'A', '[' };
	public final static byte[] CDATA_END = new byte[] { ']', ']', '>' };


	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	/**
	 * One generator shared by every addRandomParam call.
	 */
	private static Random random = new Random();
	/**
	 * url前面加上host
	 * @param url
	 * @param host
	 * @return 以"/"开头的url返回 http://host/...; 其他的url直接返回
	 */
	public static String prefixHost(String url, String host) {
		String result = url;
		if (url != null && url.length() >= 1 && host != null && host.length() >= 1 && url.startsWith("/")) {
			StringBuffer sb = new StringBuffer();
			sb.append("http://");
			sb.append(host);
			sb.append(url);
			result = sb.toString();
		}
		return result;
	}

	/**
	 * 获取url的host部分<br> 
	 * 形如"http://host:port/ddress?arguemnt=4"的url会返回"host:port"；如果url是"/bbs/address?abc=1"返回null 
	 * @param url
	 * @return
	 */
	public static String getHost(String url) {
		String result = null;
		if (url != null && url.length() >= 1) {
			int pos = url.indexOf("://");
			if (pos >= 0) {
				pos += 3;
				int posSlash = url.indexOf("/", pos);
				if (posSlash < 0) {
					result = url.substring(pos, url.length());
				} else {
					result = url.substring(pos, posSlash);
				}
			}
		}
		return result;
	}
	
	/**
	 * replace url's host to replacement
	 * @param url
	 * @param replacement
	 * @return
	 */
	public static String replaceHost(String url, String replacement) {
		String result = url;
		if (url != null && url.length() >= 1) {
			if (url.startsWith("/")) {
				// url doesn't have a host.
				StringBuffer sb = new StringBuffer();
				sb.append("http://");
				sb.append(replacement);
				sb.append(url);
				result = sb.toString();
			} else {
				// url has a host, replace it with the "replacement"
				int pos = url.indexOf("://");
				if (pos >= 0) {
					pos += 3;
					StringBuffer sb = new StringBuffer();
					sb.append(url.substring(0, pos));
					sb.append(replacement);
					int posSlash = url.indexOf("/", pos);
					if (posSlash < 0) {
						result = sb.toString();
					} else {
						sb.append(url.substring(posSlash));
						result = sb.toString();
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 删除以http://开头的url的host
	 * @param url
	 * @param host 如果传null，删除所有host，只保留uri；如果指定host，删除指定host
	 * @return
	 */
	public static String removeHost(String url, String host) {
		String result = url;
		if (url != null && url.length() >= 1) {
			int pos = url.indexOf("://");
			if (pos >= 0) {
				// With no host given, the path from the first slash after the host is returned. A
				// URL without such a slash stays whole.
				if (host == null || host.length() <= 0) {
					pos += 3;
					int posSlash = url.indexOf("/", pos);
					if (posSlash >= 0) {
						result = url.substring(posSlash);
					}
				} else {
					int posHost = pos + 3;
					int posHostNew = url.indexOf(host, posHost);
					if (posHost == posHostNew) {
						result = url.substring(posHost + host.length());
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 设置/更改url参数<br> 
	 * 一次只修改一个参数<br>
	 * 示例：/bbs/forum.jsp?gid=101&forumid=1&topicid=4
	 * @param url			要修改的原地址
	 * @param paramName		参数名称
	 * @param paramValue	参数值
	 * @return	修改参数后的Url
	 */
	public static String setUrlParam(String url, String paramName, String paramValue) {
		String result = url;
		if (url != null && url.length() >= 1 && paramName != null && paramName.length() >= 1 && paramValue != null) {
			StringBuffer sb = new StringBuffer(url.length() + paramName.length() + paramValue.length()*3 + 20);
			String paramFlag = "&" + paramName + "=";
			int posOldFlag = url.indexOf(paramFlag);
			int posFirstFlag = url.indexOf("?" + paramName + "=");
			if (posOldFlag >= 0) {
				sb.append(url.substring(0, posOldFlag));
				// Everything from the next "&" on is kept. If there is none, the old value simply
				// falls off the end.
				int posOldNext = url.indexOf("&", posOldFlag+paramName.length());
				if ( posOldNext >= 0) {
					// 保留后续参数前的"&"
					sb.append(url.substring(posOldNext));
				}
			} else if (posFirstFlag >= 0) {
				// 参数紧跟在"?"之后：后续参数接在"?"之后
				sb.append(url.substring(0, posFirstFlag));
				// The parameter came first, so the query restarts with "?" and the rest. For
				// example, setting gid=5 on "/f.jsp?gid=1&x=2" keeps "/f.jsp?x=2" and then appends
				// "&gid=5". If it was the only parameter, the "?" is added again below.
				int posOldNext = url.indexOf("&", posFirstFlag);
				if (posOldNext >= 0) {
					sb.append('?').append(url.substring(posOldNext + 1));
				}
			} else {
				sb.append(url);
			}
			String newParam = paramFlag.substring(1);
			if (sb.indexOf("?") >= 0) {// "?"已经存在，附加一个"&" 
				sb.append('&');
			} else {		// "?"不存在，附加一个"?"
				sb.append('?');
			}
			sb.append(newParam);
			// The value is form-encoded, so spaces become "+". An empty value stays empty.
			newParam = urlEncode(paramValue);
			sb.append(newParam);
			result = sb.toString();
		} else {
			Log.e(TAG, "Invalid param. url: " + url + ", paramName: " + paramName + ", paramValue: " + paramValue);
		}
		return result;
	}

	/**
	 * 用于格式化时间
	 * @param hour
	 * @param second
	 * @return
	 */
	public static String formatTime(int hour, int second) {
		// Each number below 10 gets one leading zero, so (7, 5) gives "07:05".
		StringBuffer sb = new StringBuffer(10);
		if (hour < 10) {
			sb.append("0");
		}
		sb.append(Integer.toString(hour));
		sb.append(":");
		if (second < 10) {
			sb.append("0");
		}
		sb.append(Integer.toString(second));
		return sb.toString();
	}
	
	/**
	 * UTF-8方式URL编码
	 * @param url
	 * @return
	 */
	public static String urlEncode(String url) {
		String result = url;
		// Null and empty input come back as is. An encoding failure is logged and returns the
		// input unchanged.
		if (result != null && result.length() >= 1) {
			try {
				result = java.net.URLEncoder.encode(result, "UTF-8"); 
			} catch (Exception ex) {
				Log.e(TAG, "Exception ", ex);
			}
		}
		return result;
	}
	
	/**
	 * UTF-8方式URL解码
	 * @param str
	 * @return
	 */
	public static String urlDecode(String str) {
		String result = str;
		if (result != null && result.length() >= 1) {
			try {
				result = java.net.URLDecoder.decode(result, "UTF-8");
			} catch (Exception ex) {
				Log.e(TAG, "Exception ", ex);
			}
		}
		return result;
	}
	
	/**
	 * 给MD5-HEX算法提供的HEX编码函数
	 * @param bytes
	 * @return
	 */
	private final static String encodeHex(byte[] bytes) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char chars[] = new char[bytes.length * 2];
		int i = 0;

		for (int j = 0; j < bytes.length; j++) {
			byte b = bytes[j];
			// The byte widens to a signed int before the shift, so the 0xf mask keeps just the
			// high nibble; byte 0xA7 gives 'A' then '7'.
			chars[i++] = hexDigits[b >>> 4 & 0xf];
			chars[i++] = hexDigits[b & 0xf];
		}
		return new String(chars);
	}
	
	/**
	 * 采用MD5算法生成字符串签名
	 * @param s
	 * @return
	 */
	public final static String md5Hex(String s) {
		try {
			// getBytes uses the platform default charset. The result is 32 uppercase hex
			// characters, or null on any failure, including null input.
			byte[] bytes = s.getBytes();
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			return encodeHex(digest.digest());
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	public static String addRandomParam(String img){
		// Sets or replaces the "random" parameter with the next int from the shared generator. The
		// value may be negative.
		return setUrlParam(img, "random", nextRandom() + "");
	}

	private static int nextRandom() {
		return random.nextInt();
	}
}
