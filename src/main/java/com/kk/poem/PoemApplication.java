/*
 * Sets up process-wide state at start. It fills AppConfig with the context, version and storage
 * paths, installs a crash handler that is handed the previous default handler, and starts
 * analytics. It then runs the update check and the app-list config request one after the other on
 * a background thread.
 */
package com.kk.poem;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.kk.poem.common.AppConfig;
import com.kk.poem.common.AppListConfig;
import com.kk.poem.download.PackageDownloader;
import com.kk.poem.provider.PrefsHelper;
import com.kk.poem.report.Analytics;
import com.kk.poem.report.CrashHandler;

public class PoemApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.appContext = getApplicationContext();
        // If the lookup fails, versionName and versionCode keep their defaults, null and 0.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppConfig.versionName = info.versionName;
            AppConfig.versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppConfig.downloadRoot = PrefsHelper.getDownloadRoot(this);
        // For example, a downloadRoot of /mnt/sdcard gives /mnt/sdcard/kkpoem_wyw/.
        AppConfig.rootPath = AppConfig.downloadRoot + "/kkpoem_wyw/";

        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()));

        Analytics.init(this);

        // The package check and the app-list config request block, so they run off the main thread.
        new Thread() {
            @Override
            public void run() {
                PackageDownloader.checkUpdate(PoemApplication.this);
                AppListConfig.request(PoemApplication.this);
            }
        }.start();
    }
}
