/*
 * Stand-in for the ad library's AdCornerView (com.lorvalin.ads), not the real ad SDK.
 * An empty View in place of the ad corner mark.
 */
package com.lorvalin.ads;

import android.app.Activity;
import android.view.View;

public class AdCornerView extends View {

    public AdCornerView(Activity activity) {
        super(activity);
    }
}
