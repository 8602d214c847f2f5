/*
 * Works out at run time whether the app is debuggable, and turns an unexpected value or state into
 * an IllegalStateException if it is, or into an Analytics error report if it is not. Both failure
 * methods build their message first, then let isDebuggable choose the path.
 */
package com.kk.poem.common;

import android.content.pm.ApplicationInfo;

import com.kk.poem.report.Analytics;

/**
 * Unexpected values fail loudly in debuggable builds and are only reported in release builds.
 */
public class DebugGuard {
    private static final String TAG = "DebugGuard";

    /**
     * Returns false until AppConfig.appContext is set, so a failure raised that early is reported
     * rather than thrown.
     */
    public static boolean isDebuggable() {
        if (AppConfig.appContext == null) {
            return false;
        }
        ApplicationInfo info = AppConfig.appContext.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void failWithCode(int code) {
        String msg = "unexpected value: " + code;
        if (isDebuggable()) {
            throw new IllegalStateException(msg);
        }
        Analytics.reportError(TAG, msg);
    }

    public static void assertNotDebuggable() {
        String msg = "unexpected state";
        if (isDebuggable()) {
            throw new IllegalStateException(msg);
        }
        Analytics.reportError(TAG, msg);
    }
}
