/*
 * Stand-in for the ad library's AdListener (com.lorvalin.ads.core), not the real ad SDK.
 * The callbacks MainActivity implements; the stand-in InterstitialAd only ever calls onAdError.
 */
package com.lorvalin.ads.core;

public interface AdListener {
    void onAdShown();

    void onAdProgress(int totalTime);

    void onAdClosed();

    void onAdDismissed();

    void onAdTimeLeft(long timeLeft);

    void onAdClicked(String clickUrl);

    void onAdError(int errorCode, String detail);
}
