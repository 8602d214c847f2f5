/*
 * Stand-in for the ad library's AdItem (com.lorvalin.ads), not the real ad SDK.
 * One ad as view/AdBanner, view/BaseAds and view/SplashAds read it. The stand-in ad service never
 * returns any.
 */
package com.lorvalin.ads;

public class AdItem {
    public int id;
    public String imageUrl;
    public int linkType;
    public String link;
}
