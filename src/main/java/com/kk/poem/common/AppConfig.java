package com.kk.poem.common;

import android.content.Context;

import com.lorvalin.ads.core.UrlBuilder;

/**
 * Process-wide values set by PoemApplication at start-up.
 */
public class AppConfig {
    public static Context appContext;
    public static String versionName;
    public static int versionCode;
    /** The storage root the packages live under, no trailing slash. */
    public static String downloadRoot;
    /** downloadRoot + "/kkpoem_wyw/". */
    public static String rootPath;
    /** When set, every request goes to this host over plain HTTP, keeping the URL's path. */
    public static String serverHost;

    /**
     * Every network request of the app goes through here.
     */
    public static String resolveUrl(String url) {
        if (serverHost == null) {
            return url;
        }
        return UrlBuilder.prefixHost(UrlBuilder.removeHost(url, null), serverHost);
    }
}
