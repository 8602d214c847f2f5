/*
 * Stand-in for the ad library's InterstitialAd (com.lorvalin.ads.core), not the real ad SDK.
 * Shows nothing: it answers "no ad" through the caller's listener (onAdError), posted on the
 * main looper.
 */
package com.lorvalin.ads.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvalin.ads.AdConfig;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private static final int NO_AD = 103;

    public InterstitialAd(Activity activity, AdConfig config, final AdListener listener) {
        Log.d(TAG, "interstitial: no ad");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdError(NO_AD, "no ad");
            }
        });
    }
}
