/*
 * Stand-in for the ad library's AdsDispatcher (com.lorvalin.ads.core), not the real ad SDK.
 * Writes each ad event to logcat; nothing is sent.
 */
package com.lorvalin.ads.core;

import android.app.Activity;
import android.util.Log;

public class AdsDispatcher {
    private static final String TAG = "AdsDispatcher";

    public static void dispatchDetail(Activity activity, String event, String key, String value) {
        Log.d(TAG, event + " " + key + "=" + value);
    }
}
