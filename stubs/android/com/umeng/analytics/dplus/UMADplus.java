/*
 * Stand-in for Umeng's UMADplus (com.umeng.analytics.dplus), not the real Umeng SDK.
 * Holds only the members this app calls; each event is written to logcat and nothing is sent.
 */
package com.umeng.analytics.dplus;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class UMADplus {
    private static final String TAG = "UMADplus";

    public static void track(Context context, String eventName) {
        Log.d(TAG, "track " + eventName);
    }

    public static void track(Context context, String eventName, Map<String, Object> properties) {
        Log.d(TAG, "track " + eventName + " " + properties);
    }
}
