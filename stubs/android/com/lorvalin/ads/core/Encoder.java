/*
 * Stand-in for the ad library's Encoder (com.lorvalin.ads.core), not the real ad SDK.
 * dp to pixel conversion, and a plain-text description of the client (package, device model,
 * Android SDK level) in place of the encoded client info.
 */
package com.lorvalin.ads.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class Encoder {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String encodeClientInfo(Activity activity) {
        return activity.getPackageName() + ";" + Build.MODEL + ";" + Build.VERSION.SDK_INT;
    }
}
