package com.kk.poem.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kk.poem.activity.SplashActivity;
import com.kk.poem.common.AppConfig;

/**
 * Receives "com.kk.poem.wyw.action.broadcast_self_restart": restarts the app at the splash screen
 * with a cleared task, after the storage folder has moved (DownloadActivity has set
 * AppConfig.downloadRoot to the new root).
 */
public class SelfRestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // From here on every file is looked up under the new root (the database files reopen
        // there on their next use).
        AppConfig.rootPath = AppConfig.downloadRoot + "/kkpoem_wyw/";

        Intent splash = new Intent(context, SplashActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TASK ends the
        // running activities, so nothing stays open on the old root.
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(splash);
    }
}
