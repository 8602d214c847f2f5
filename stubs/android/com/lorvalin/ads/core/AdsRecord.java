/*
 * Stand-in for the ad library's AdsRecord (com.lorvalin.ads.core), not the real ad SDK.
 * Keeps the request and ad ids and writes each reported result to logcat; nothing is sent.
 */
package com.lorvalin.ads.core;

import android.app.Activity;
import android.util.Log;

public class AdsRecord {
    private static final String TAG = "AdsRecord";

    public AdsResult startResult;
    private String reqId;
    private int adsId;

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public void setAdsId(int adsId) {
        this.adsId = adsId;
    }

    public void start(Activity activity, AdsResult result) {
        Log.d(TAG, "reqId=" + reqId + " adsId=" + adsId + " code=" + result.code);
    }
}
