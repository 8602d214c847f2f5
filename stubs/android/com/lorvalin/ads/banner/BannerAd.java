/*
 * Stand-in for the ad library's BannerAd (com.lorvalin.ads.banner), not the real ad SDK.
 * Shows nothing: it answers "no ad" through the caller's listener (onAdFailed, with platform 0:
 * no ad platform), posted on the main looper.
 */
package com.lorvalin.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.lorvalin.ads.AdConfig;

public class BannerAd {
    private static final String TAG = "BannerAd";
    private static final int NO_PLATFORM = 0;

    public BannerAd(Activity activity, ViewGroup container, boolean autoShow, AdConfig config,
                    final BannerAdListener listener) {
        Log.d(TAG, "banner: no ad");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed(NO_PLATFORM);
            }
        });
    }
}
