/*
 * Stand-in for the Tencent ad SDK's UnifiedBannerView (com.qq.e.ads.banner2), not the real SDK.
 * An empty View: loadAD() requests nothing and answers the listener's onNoAD, posted on the main
 * looper.
 */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends View {
    private static final String TAG = "UnifiedBannerView";
    private static final int NO_AD = 1;

    private String appId;
    private String posId;
    private UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        Log.d(TAG, "loadAD appId=" + appId + " posId=" + posId + ": no ad");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(NO_AD, "no ad"));
            }
        });
    }

    public void destroy() {
        Log.d(TAG, "destroy");
    }
}
