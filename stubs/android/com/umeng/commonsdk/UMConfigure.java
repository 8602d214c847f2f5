/*
 * Stand-in for Umeng's UMConfigure (com.umeng.commonsdk), not the real Umeng SDK.
 * Holds only the members this app calls; init and the log switch are written to logcat and
 * nothing is sent.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "UMConfigure";

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.d(TAG, "init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType);
    }

    public static void setLogEnabled(boolean enabled) {
        Log.d(TAG, "setLogEnabled " + enabled);
    }
}
