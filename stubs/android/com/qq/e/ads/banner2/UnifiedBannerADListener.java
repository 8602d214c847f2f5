/*
 * Stand-in for the Tencent ad SDK's UnifiedBannerADListener (com.qq.e.ads.banner2), not the real
 * SDK. The callbacks view/AdBanner implements; the stand-in banner only ever calls onNoAD.
 */
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

public interface UnifiedBannerADListener {
    void onNoAD(AdError adError);

    void onADReceive();

    void onADExposure();

    void onADClosed();

    void onADClicked();

    void onADLeftApplication();

    void onADOpenOverlay();

    void onADCloseOverlay();
}
