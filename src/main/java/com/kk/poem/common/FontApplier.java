package com.kk.poem.common;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets the app's one text typeface (serif, no font file) on views.
 */
public class FontApplier {
    private static Typeface typeface;

    /**
     * The typeface is created once and then shared. Null views are skipped, so optional views can
     * be passed as they are.
     */
    public static void applyFont(Context context, TextView... views) {
        if (typeface == null) {
            typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        }
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(typeface);
            }
        }
    }
}
