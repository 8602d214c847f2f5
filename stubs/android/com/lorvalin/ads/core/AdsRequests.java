/*
 * Stand-in for the ad library's AdsRequests (com.lorvalin.ads.core), not the real ad SDK.
 * No ad service is contacted: fetchAds answers "no ad" through the caller's AdsCallback, posted
 * on the main looper, with HTTP 200 and a response holding no ads, no third-party ad and a
 * "no ad" AdsResult.
 */
package com.lorvalin.ads.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvalin.ads.AdItem;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class AdsRequests {
    private static final String TAG = "AdsRequests";
    private static final int NO_AD = 103;

    public interface AdsCallback {
        void onResult(int responseCode, AdsResponse response);
    }

    public static class AdsResponse {
        public String reqId;
        public List<AdItem> ads;
        public int openThird;
        public String thirdType;
        public AdsResult result;
    }

    public static void fetchAds(Activity activity, String appId, String posId, String clientInfo, String channel,
                                final AdsCallback callback) {
        Log.d(TAG, "fetchAds appId=" + appId + " posId=" + posId + " channel=" + channel + ": no ad");
        final AdsResponse response = new AdsResponse();
        response.reqId = "";
        response.ads = new ArrayList<AdItem>();
        response.openThird = 0;
        response.thirdType = "";
        response.result = new AdsResult(NO_AD);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(HttpURLConnection.HTTP_OK, response);
            }
        });
    }
}
