/*
 * Stand-in for the ad library's SplashAdListener (com.lorvalin.ads.splash), not the real ad SDK.
 * The callbacks SplashActivity implements; the stand-in SplashAdLoader only ever calls onAdFailed.
 */
package com.lorvalin.ads.splash;

public interface SplashAdListener {
    void onAdPresent();

    void onAdFailed(int errId);

    void onAdDismissed();

    void onAdClicked();

    void onAdTick(long ms);

    void onAdAction(String label);

    void onAdStatus(int code, String msg);
}
