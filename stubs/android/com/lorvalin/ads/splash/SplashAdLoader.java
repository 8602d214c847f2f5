/*
 * Stand-in for the ad library's SplashAdLoader (com.lorvalin.ads.splash), not the real ad SDK.
 * Shows nothing: it answers "no ad" through the caller's listener (onAdFailed), posted on the
 * main looper so that it arrives after the calling Activity's onCreate has returned.
 */
package com.lorvalin.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvalin.ads.AdConfig;

public class SplashAdLoader {
    private static final String TAG = "SplashAdLoader";
    private static final int NO_AD = 103;

    public SplashAdLoader(Activity activity, Class<?> next, ViewGroup container, TextView skipView, AdConfig config,
                          final SplashAdListener listener) {
        Log.d(TAG, "splash: no ad");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed(NO_AD);
            }
        });
    }
}
