/*
 * Stand-in for the ad library's ImageLoader (com.lorvalin.ads.image.core), not the real ad SDK.
 * Loads nothing: display() leaves the view empty and does not call the listener.
 */
package com.lorvalin.ads.image.core;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.lorvalin.ads.image.config.ImageOptions;

public class ImageLoader {
    private static final String TAG = "ImageLoader";

    private ImageOptions options;

    private ImageLoader(ImageOptions options) {
        this.options = options;
    }

    public static ImageLoader with(ImageOptions options) {
        return new ImageLoader(options);
    }

    public void display(ImageView view, String url, Object extra, ImageLoadListener listener) {
        Log.d(TAG, "display " + url + ": not loaded");
    }

    public interface ImageLoadListener {
        void onLoaded(ImageView view, Bitmap loadedImage, String url);
    }
}
