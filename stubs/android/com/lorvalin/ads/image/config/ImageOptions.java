/*
 * Stand-in for the ad library's ImageOptions (com.lorvalin.ads.image.config), not the real ad SDK.
 * Carries no options; only the builder the callers use.
 */
package com.lorvalin.ads.image.config;

public class ImageOptions {

    public static class Builder {
        public ImageOptions build() {
            return new ImageOptions();
        }
    }
}
