/*
 * Fetches the app-config JSON on each call to request, stores its data.key in the app_config
 * preferences, and answers later whether that stored key is above 0. request is the only writer of
 * the key and hasAppKey the only reader.
 */
package com.kk.poem.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.kk.poem.bean.AppConfigInfo;

import java.net.HttpURLConnection;

/**
 * The app-config request: its data.key turns the cross-promotion entries on.
 */
public class AppListConfig {
    private static final String TAG = "AppListConfig";
    private static final String CONFIG_URL = "http://upgrade.example/client/appconfig.do?app=kkwyw";
    private static final String PREFS_NAME = "app_config";
    private static final String KEY_APP_KEY = "app_key";

    /**
     * True when the last answer of the config request had a key above 0.
     */
    public static boolean hasAppKey(Context context) {
        // Defaults to 0, so this is false until a successful answer stores a positive key. A later
        // answer with a key of 0 or less turns it off again.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_APP_KEY, 0) > 0;
    }

    /**
     * Blocking; call off the main thread.
     */
    public static void request(Context context) {
        ResultHolder<String> holder = new ResultHolder<String>(null);
        int retCode = AppUtils.requestUrl(CONFIG_URL, holder);
        // A non-200 code, the -1 of a failed connection, and an empty body all return early and
        // leave the stored key unchanged.
        if (retCode != HttpURLConnection.HTTP_OK || TextUtils.isEmpty(holder.value)) {
            Log.d(TAG, "config request failed: " + retCode);
            return;
        }
        try {
            AppConfigInfo info = new Gson().fromJson(holder.value, AppConfigInfo.class);
            // Only status 0 with a data object is stored; commit writes synchronously on this
            // background thread. A malformed answer is caught below and also leaves the key
            // unchanged.
            if (info != null && info.status == 0 && info.data != null) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putInt(KEY_APP_KEY, info.data.key).commit();
            }
        } catch (JsonSyntaxException e) {
            Log.d(TAG, "config answer not parsed: " + holder.value);
        }
    }
}
