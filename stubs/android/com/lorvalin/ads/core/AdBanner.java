/*
 * Stand-in for the ad library's banner in com.lorvalin.ads.core, not the real ad SDK.
 * Shows nothing and leaves the container as it is; its listener has no failure callback, so
 * "no ad" is only written to logcat.
 */
package com.lorvalin.ads.core;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.lorvalin.ads.AdConfig;

public class AdBanner {
    private static final String TAG = "AdBanner";

    private AdClickListener clickListener;
    private String positionKey;
    private boolean autoRefresh;

    public AdBanner(Activity activity, ViewGroup container, AdConfig config) {
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setClickListener(AdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setPositionKey(String positionKey) {
        this.positionKey = positionKey;
    }

    public void loadAd() {
        Log.d(TAG, "loadAd " + positionKey + ": no ad");
    }

    public void destroy() {
        Log.d(TAG, "destroy " + positionKey);
    }

    public interface AdClickListener {
        void onAdClicked(String url);
    }
}
