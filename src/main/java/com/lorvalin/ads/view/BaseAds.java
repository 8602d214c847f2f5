/*
 * Base for the ad views. It holds the activity reference and AdsRecord that subclasses fill in,
 * builds the shared views and turns an ad click into an action by its linkType. Type 1 opens
 * ResultActivity with the link, type 2 passes the link to the subclass's openUrl, type 3 builds an
 * Intent from a JSON link, and type 4 does nothing. Subclasses must set activityRef before a click
 * of type 1 or 3 is handled.
 */
package com.lorvalin.ads.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvalin.ads.AdCornerView;
import com.lorvalin.ads.AdItem;
import com.lorvalin.ads.CloseButton;
import com.lorvalin.ads.ResultActivity;
import com.lorvalin.ads.core.AdsRecord;
import com.lorvalin.ads.core.Encoder;

import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @hide
 */
public abstract class BaseAds {
    protected String adType;
    protected String adId;
    /**
     * Set by subclasses. get() returns null once the activity has been reclaimed.
     */
    protected SoftReference<Activity> activityRef;
    protected AdsRecord record;

    /**
     * Returns whether the ad counts as used up: true for null, type 2, type 3 and unknown types,
     * and false for types 1 and 4.
     */
    protected boolean handleClick(AdItem ad) {
        boolean remove = true;
        if (ad == null) {
            remove = true;
        } else if (ad.linkType == 1) {
            Intent intent = new Intent(activityRef.get(), ResultActivity.class);
            // The link travels as the "url" extra.
            intent.putExtra("url", ad.link);
            activityRef.get().startActivity(intent);
            remove = false;
        } else if (ad.linkType == 2) {
            openUrl(ad.link);
        } else if (ad.linkType == 3) {
            startClickAction(activityRef.get(), ad);
        } else if (ad.linkType == 4) {
            remove = false;
        } else {
            Log.e("ADS", "SplashAds -- onClick["
                    + new Throwable().getStackTrace()[0].getLineNumber()
                    + "]  : ");
        }
        return remove;
    }

    protected abstract void openUrl(String url);


    protected AdCornerView createCornerView(Activity activity) {
        AdCornerView cornerView = new AdCornerView(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cornerView.setLayoutParams(params);
        return cornerView;
    }

    protected RelativeLayout createRootLayout(Activity activity) {
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    protected RelativeLayout createCenteredLayout(Activity activity) {
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    protected CloseButton createCloseButton(Activity activity) {
        // A 16 dp square placed 3 dp in from the top-left corner.
        int size = Encoder.dpToPx(activity, 16);
        CloseButton closeButton = new CloseButton(activity, size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                size, size);
        params.topMargin = Encoder.dpToPx(activity, 3);
        params.leftMargin = Encoder.dpToPx(activity, 3);
        closeButton.setLayoutParams(params);
        return closeButton;
    }

    protected ImageView createImageView(Activity activity, int width, int height) {
        ImageView imageView = new ImageView(activity);
        // FIT_XY stretches the image to the view bounds without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return imageView;
    }

    protected void startClickAction(Activity activity, AdItem ad) {
        // No activity starts when the link cannot be turned into an Intent.
        Intent intent = buildIntentFromJson(activity, ad.link);
        if (intent != null)
            activity.startActivity(intent);
    }

    protected static Intent buildIntentFromJson(Context context,
                                                String queryJsonStr) {
        Intent adsIntent = new Intent();
        Bundle adsExtrasBundle = new Bundle();
        try {
            JSONObject json = new JSONObject(queryJsonStr);
            JSONArray keyJsonArray = json.names();
            // Every key except "Activity" (in any case) becomes a string extra. "Activity" names a
            // class to load, and the Intent is replaced with one aimed at that class. The bundle
            // is attached after the loop, so extras read before that key survive the replacement;
            // {"Activity":"a.Main","id":"7"} gives an Intent for a.Main with id="7".
            for (int index = 0; index < keyJsonArray.length(); ++index) {
                String key = keyJsonArray.getString(index);
                String value = json.getString(key);

                if (key.equalsIgnoreCase("Activity")) {
                    Class<?> activityClass = null;
                    if (value != null && !value.isEmpty())
                        activityClass = Class.forName(value);
                    adsIntent = new Intent(context, activityClass);
                } else {
                    adsExtrasBundle.putString(key, value);
                }
            }
            adsIntent.putExtras(adsExtrasBundle);

        } catch (Exception e) {
            Log.e("ADS", "AdsView -- constructIntentFromJson ["
                    + new Throwable().getStackTrace()[0].getLineNumber()
                    + "]   : " + e.toString() + "\n" + queryJsonStr + "  ");
            // Bad JSON, an unknown class or an empty object all end here, since names() gives null
            // for an object with no keys.
            adsIntent = null;
        }

        return adsIntent;
    }
}
