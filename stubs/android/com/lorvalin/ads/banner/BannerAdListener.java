/*
 * Stand-in for the ad library's BannerAdListener (com.lorvalin.ads.banner), not the real ad SDK.
 * The callbacks SearchActivity implements; the stand-in BannerAd only ever calls onAdFailed.
 */
package com.lorvalin.ads.banner;

public interface BannerAdListener {
    void onAdEvent(int platform, String message);

    void onAdLoaded();

    void onAdFailed(int platform);

    void onAdDismissed();

    void onAdClicked();

    void onAdTick(long timeMillis);

    void onAdUrl(String url);
}
