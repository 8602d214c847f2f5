/*
 * Routes app statistics to the Umeng SDK, sending each event to both MobclickAgent and UMADplus.
 * init sets up the SDK with the Application, and every tracking and error method checks DebugGuard
 * first and does nothing in a debuggable build, so only release builds report. Attribute maps are
 * built twice because UMADplus takes Map<String, Object> while MobclickAgent takes Map<String,
 * String>.
 */
package com.kk.poem.report;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.kk.poem.common.AppConfig;
import com.kk.poem.common.AppUtils;
import com.kk.poem.common.DebugGuard;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.dplus.UMADplus;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    public final static String appKey = "YOUR_UMENG_APP_KEY";
    public final static String emptyString = "";

    /**
     * In a debuggable build the SDK's own crash capture is turned off, its logging is turned on,
     * and device info is written to logcat; in a release build automatic activity duration
     * tracking is turned off.
     */
    public static void init(Application application) {
        UMConfigure.init(application, appKey, AppUtils.getChannel(application), UMConfigure.DEVICE_TYPE_PHONE, emptyString);
        MobclickAgent.setScenarioType(application, MobclickAgent.EScenarioType.E_DUM_NORMAL);
        if (DebugGuard.isDebuggable()) {
            MobclickAgent.setCatchUncaughtExceptions(false);
            UMConfigure.setLogEnabled(true);
            Log.d("Report", "DeviceInfo:" + DeviceInfoHelper.getDeviceInfo(application));
        } else {
            MobclickAgent.openActivityDurationTrack(false);
        }
    }

    /**
     * Returns the empty string in a debuggable build, where it also turns off the SDK's crash
     * capture, and the channel from AppUtils otherwise.
     */
    public static String getChannel(Context context) {
        String channel = emptyString;
        if (DebugGuard.isDebuggable()) {
            MobclickAgent.setCatchUncaughtExceptions(false);
        } else {
            channel = AppUtils.getChannel(context);
        }
        return channel;
    }

	/**
	 * Besides the SDK session call, each resume and pause is also counted as a plain
	 * activity_resume or activity_pause event.
	 */
	public static void onActivityResume(Activity activity) {
		if (!DebugGuard.isDebuggable()) {
			MobclickAgent.onResume(activity);
			trackEvent(activity, StatKeys.ACTIVITY_RESUME);
		}
	}

	public static void onActivityPause(Activity activity) {
		if (!DebugGuard.isDebuggable()) {
			MobclickAgent.onPause(activity);
			trackEvent(activity, StatKeys.ACTIVITY_PAUSE);
		}
	}

	public static void trackEvent(Context context, String eventId) {
		if (!DebugGuard.isDebuggable()) {
			MobclickAgent.onEvent(context, eventId);
			UMADplus.track(context, eventId);
		}
	}

	public static void trackEventWithParam(Context context, String eventId, String key, String value) {
		if (!DebugGuard.isDebuggable()) {
			Map<String, String> config = new HashMap<String, String>();
			config.put(key, value);
			MobclickAgent.onEvent(context, eventId, config);
			Map<String, Object> dplusConfig = new HashMap<String, Object>();
            dplusConfig.put(key, value);
            UMADplus.track(context, eventId, dplusConfig);
		}
	}
	
	/**
	 * Keys go into a HashMap, so a repeated key keeps only the last value: with key equal to key2,
	 * only value2 is sent.
	 */
	public static void trackEventWithParams(Context context, String eventId, String key, String value, String key2, String value2) {
		if (!DebugGuard.isDebuggable()) {
			Map<String, String> config = new HashMap<String, String>();
			config.put(key, value);
			config.put(key2, value2);
			MobclickAgent.onEvent(context, eventId, config);
			
			Map<String, Object> dplusConfig = new HashMap<String, Object>();
            dplusConfig.put(key, value);
            dplusConfig.put(key2, value2);
            UMADplus.track(context, eventId, dplusConfig);
		}
	}
	
	public static void trackEventWithThreeParams(Context context, String eventId, String key, String value, String key2, String value2, String key3, String value3) {
		if (!DebugGuard.isDebuggable()) {
			Map<String, String> config = new HashMap<String, String>();
			config.put(key, value);
			config.put(key2, value2);
			config.put(key3, value3);
			MobclickAgent.onEvent(context, eventId, config);
			Map<String, Object> dplusConfig = new HashMap<String, Object>();
            dplusConfig.put(key, value);
            dplusConfig.put(key2, value2);
            dplusConfig.put(key3, value3);
            UMADplus.track(context, eventId, dplusConfig);
		}
	}

    /**
     * The attribute reads "tag versionName(RversionCode): cause"; for tag db, version 1.2, code 12
     * and cause locked it is "db 1.2(R12): locked". The context comes from AppConfig, not from the
     * caller.
     */
    public static void reportError(String errorTag, String exceptionCause) {
        if (!DebugGuard.isDebuggable()) {
            String version = AppConfig.versionName + "(R" + AppConfig.versionCode + ")";
            Map<String, String> config = new HashMap<String, String>();
            config.put(StatKeys.ERROR_REPORT_KEY, errorTag + " " + version + ": " + exceptionCause);
            MobclickAgent.onEvent(AppConfig.appContext, StatKeys.ERROR_REPORT, config);
            Map<String, Object> dplusConfig = new HashMap<String, Object>();
            dplusConfig.put(StatKeys.ERROR_REPORT_KEY, errorTag + " " + version + ": " + exceptionCause);
            UMADplus.track(AppConfig.appContext, StatKeys.ERROR_REPORT, dplusConfig);
        }
    }
    
    /**
     * Same message format as reportError, but eventKey is sent as the event id and eventValue as
     * the attribute key that holds the message.
     */
    public static void reportErrorWithKey(String errorTag, String exceptionCause, String eventKey, String eventValue) {
    	if (!DebugGuard.isDebuggable()) {
    		String version = AppConfig.versionName + "(R" + AppConfig.versionCode + ")";
    		Map<String, String> config = new HashMap<String, String>();
    		config.put(eventValue, errorTag + " " + version + ": " + exceptionCause);
    		MobclickAgent.onEvent(AppConfig.appContext, eventKey, config);
            Map<String, Object> dplusConfig = new HashMap<String, Object>();
            dplusConfig.put(eventValue, errorTag + " " + version + ": " + exceptionCause);
    		UMADplus.track(AppConfig.appContext, eventKey, dplusConfig);
    	}
    }
}
