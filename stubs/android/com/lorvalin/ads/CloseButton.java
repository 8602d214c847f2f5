/*
 * Stand-in for the ad library's CloseButton (com.lorvalin.ads), not the real ad SDK.
 * An empty View of the given size (pixels) in place of the ad close button.
 */
package com.lorvalin.ads;

import android.content.Context;
import android.view.View;

public class CloseButton extends View {

    public CloseButton(Context context, int size) {
        super(context);
        setMinimumWidth(size);
        setMinimumHeight(size);
    }
}
