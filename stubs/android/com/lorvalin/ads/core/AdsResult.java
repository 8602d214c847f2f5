/*
 * Stand-in for the ad library's AdsResult (com.lorvalin.ads.core), not the real ad SDK.
 * A result code and the time (ms) it was made.
 */
package com.lorvalin.ads.core;

public class AdsResult {
    public int code;
    public long time;

    public AdsResult(int code) {
        this.code = code;
        this.time = System.currentTimeMillis();
    }
}
