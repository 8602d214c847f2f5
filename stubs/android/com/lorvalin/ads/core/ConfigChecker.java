/*
 * Stand-in for the ad library's ConfigChecker (com.lorvalin.ads.core), not the real ad SDK.
 * The manifest already declares what the ad views need, so every activity counts as configured.
 */
package com.lorvalin.ads.core;

import android.app.Activity;

public class ConfigChecker {

    public static boolean isConfigured(Activity activity) {
        return true;
    }
}
