/*
 * Builds a one-line description of the device for reports, from the build constants and the
 * display metrics of the given context's resources.
 */
package com.kk.poem.report;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceInfoHelper {

    /**
     * Model, Android version and screen size on one line.
     */
    public static String getDeviceInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return "Model: " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "(R" + Build.VERSION.SDK_INT + ")"
                + ", Screen: " + dm.widthPixels + "*" + dm.heightPixels;
    }
}
