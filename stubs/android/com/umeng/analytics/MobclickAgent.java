/*
 * Stand-in for Umeng's MobclickAgent (com.umeng.analytics), not the real Umeng SDK.
 * Holds only the members this app calls; each call is written to logcat and nothing is sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public enum EScenarioType {
        E_DUM_NORMAL
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.d(TAG, "onEvent " + eventId + " " + params);
    }

    public static void setScenarioType(Context context, EScenarioType type) {
        Log.d(TAG, "setScenarioType " + type);
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
        Log.d(TAG, "setCatchUncaughtExceptions " + enabled);
    }

    public static void openActivityDurationTrack(boolean enabled) {
        Log.d(TAG, "openActivityDurationTrack " + enabled);
    }
}
