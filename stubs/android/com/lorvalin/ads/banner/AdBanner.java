/*
 * Stand-in for the ad library's banner in com.lorvalin.ads.banner, not the real ad SDK.
 * Shows nothing and leaves the container as it is; its listener has no failure callback, so
 * "no ad" is only written to logcat.
 */
package com.lorvalin.ads.banner;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.lorvalin.ads.AdConfig;

public class AdBanner {
    private static final String TAG = "AdBanner";

    private boolean enabled;
    private AdClickListener adClickListener;
    private String position;

    public AdBanner(Activity activity, ViewGroup container, AdConfig config) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAdClickListener(AdClickListener adClickListener) {
        this.adClickListener = adClickListener;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void load() {
        Log.d(TAG, "load " + position + " enabled=" + enabled + ": no ad");
    }

    public void destroy() {
        Log.d(TAG, "destroy " + position);
    }

    public interface AdClickListener {
        void onAdClick(String url);
    }
}
