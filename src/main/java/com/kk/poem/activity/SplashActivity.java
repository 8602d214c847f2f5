/*
 * Shows the splash screen and makes sure the bundled databases are present on storage before the
 * app moves on. Once storage and phone-state permissions are held, it shows either a first-run
 * guide view or a splash view with an ad, then starts UpdateThread. UpdateThread compares each
 * installed database's version with the version text in its paired asset, and copies any missing
 * or older file from the assets. The worker thread reports progress and failures only by posting
 * message codes to UiHandler, which updates the views on the main thread. The resumed and paused
 * flags decide when the splash hands over to the main screen.
 */
package com.kk.poem.activity;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.common.AppConfig;
import com.kk.poem.common.AppUtils;
import com.kk.poem.common.DebugGuard;
import com.kk.poem.common.FontApplier;
import com.kk.poem.report.Analytics;
import com.kk.poem.report.StatKeys;
import com.kk.poem.view.SplashGuildView;
import com.kk.poem.view.SplashView;
import com.kk.poem.wyw.R;
import com.lorvalin.ads.AdConfig;
import com.lorvalin.ads.splash.SplashAdListener;
import com.lorvalin.ads.splash.SplashAdLoader;
import com.kk.poem.data.db.MainDatabaseFile;
import com.kk.poem.database.beijing.BeijingDatabaseFile;
import com.kk.poem.database.shangxi.ShangxiDatabaseFile;
import com.kk.poem.database.yiwen.YiwenDatabaseFile;
import com.kk.poem.database.zhujie.ZhujieDatabaseFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own ad listener and permission callback, so the setup below can start either from
 * onCreate or from onPermissionsGranted.
 */
public class SplashActivity extends Activity implements SplashAdListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private static final String LOG_TAG = "KKPOEM_MainActivity";

    private static final int REQUEST_CODE_PERMISSIONS = 100;

    private static final int SPLASH_TIMEOUT_MS = 3100;

    /**
     * Codes that UpdateThread and onCreate post to UiHandler; an unlisted code reaches the default
     * branch and is passed to DebugGuard.failWithCode.
     */
    private static final int MSG_SDCARD_NOT_FOUND  = 1;
    private static final int MSG_SDCARD_FULL       = 2;
    private static final int MSG_SDCARD_REBOOT     = 3;
    private static final int MSG_UPDATING          = 4;
    private static final int MSG_UPDATE_COMPLETE   = 5;

    /**
     * Each .db asset is paired with a .info asset whose whole content is the asset database's
     * version as decimal text, read by readAssetVersion.
     */
    private static final String MAIN_DB_FILE          = "wyw.db";
    private static final String MAIN_DB_INFO_FILE     = "wyw.info";
    private static final String BEIJING_DB_FILE       = "wyw_beijing.db";
    private static final String BEIJING_DB_INFO_FILE  = "wyw_beijing.info";
    private static final String SHANGXI_DB_FILE       = "wyw_shangxi.db";
    private static final String SHANGXI_DB_INFO_FILE  = "wyw_shangxi.info";
    private static final String YIWEN_DB_FILE         = "wyw_yiwen.db";
    private static final String YIWEN_DB_INFO_FILE    = "wyw_yiwen.info";
    private static final String ZHUJIE_DB_FILE        = "wyw_zhujie.db";
    private static final String ZHUJIE_DB_INFO_FILE   = "wyw_zhujie.info";

    /**
     * Preference file and key behind isFirstLaunch; a missing key counts as a first launch.
     */
    private static final String PREFS_NAME = "share";
    private static final String KEY_IS_FIRST = "isFirst";

    private static boolean sFlag = false;

    private ViewGroup contentView;
    private ViewGroup adContainer;
    /**
     * Only one of guildView and splashView is created per setup, and UiHandler tests splashView ==
     * null to pick which one to update.
     */
    private SplashGuildView guildView;
    private SplashView splashView;
    private TextView skipView;
    private TextView appNameView;
    private long adEndTime;

    /**
     * Set only by the three failure messages in UiHandler; until then the back and home keys are
     * swallowed.
     */
    private boolean canExit;
    private boolean paused;
    /**
     * False after onPause and until the first onResume; the ad callbacks set it to true to mark a
     * pending hand-off to the main screen.
     */
    private boolean resumed = false;
    private UiHandler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
        contentView = (ViewGroup) findViewById(R.id.content_view);
        adContainer = (ViewGroup) findViewById(R.id.splash_container);
        skipView = (TextView) findViewById(R.id.skip_view);
        appNameView = (TextView) findViewById(R.id.bottom_app_name);

        FontApplier.applyFont(this, appNameView);

        // Built on the main thread with the no-argument constructor, so it is bound to the main
        // looper and runs handleMessage there even for messages posted by UpdateThread.
        uiHandler = new UiHandler();

        // Without both permissions, setup stops here and resumes in onPermissionsGranted once
        // WRITE_EXTERNAL_STORAGE is granted.
        if(!hasStoragePermissions()) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_permissions_storage), REQUEST_CODE_PERMISSIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
            return;
        } else {
            // The flag is cleared right away, so the guide view appears on a single launch and
            // later launches take the splash and ad path.
            if(isFirstLaunch()) {
                setFirstLaunch(false);
                guildView = new SplashGuildView(this);
                contentView.addView(guildView);
            } else {
                splashView = new SplashView(this);
                contentView.addView(splashView);
                loadSplashAd();
            }

            // With no mounted storage, no copy is tried; NOT_FOUND is queued before
            // UPDATE_COMPLETE so that canExit is already true when the completion handler reads
            // it.
            if (!AppUtils.isSdcardMounted()) {
                uiHandler.sendEmptyMessage(MSG_SDCARD_NOT_FOUND);
                uiHandler.sendEmptyMessage(MSG_UPDATE_COMPLETE);
                Analytics.trackEventWithParam(this, StatKeys.SPLASH_UPDATE_DATABASE, StatKeys.SPLASH_KEY_RESULT, StatKeys.SPLASH_VALUE_WITHOUT_SDCARD);
            } else {
                UpdateThread updateThread = new UpdateThread();
                updateThread.start();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.onActivityResume(this);
        Analytics.trackEvent(this, StatKeys.SPLASH_RESUME);
        // resumed is still true here only if an ad was dismissed while the activity was paused, so
        // the hand-off to the main screen happens now. On the first resume it is false and nothing
        // extra runs.
        if(resumed) {
            resumeSplash();
        }

        resumed = true;
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Analytics.onActivityPause(this);

        resumed = false;
        paused = true;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until a failure message has set canExit.
        if(canExit) {
            super.onBackPressed();
        }
    }

    private boolean hasStoragePermissions() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * EasyPermissions passes only the granted permissions here, so the full setup runs only when
     * storage access is in the list. A grant of just READ_PHONE_STATE leaves the screen without a
     * view.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            for(String perm : perms) {
                if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
                    // Creates the app directories before anything else touches storage.
                    ensureStorageDirs();

                    if(isFirstLaunch()) {
                        setFirstLaunch(false);
                        guildView = new SplashGuildView(this);
                        contentView.addView(guildView);
                    } else {
                        splashView = new SplashView(this);
                        contentView.addView(splashView);
                        loadSplashAd();
                    }

                    if (!AppUtils.isSdcardMounted()) {
                        uiHandler.sendEmptyMessage(MSG_SDCARD_NOT_FOUND);
                        uiHandler.sendEmptyMessage(MSG_UPDATE_COMPLETE);
                        Analytics.trackEventWithParam(this, StatKeys.SPLASH_UPDATE_DATABASE, StatKeys.SPLASH_KEY_RESULT, StatKeys.SPLASH_VALUE_WITHOUT_SDCARD);
                    } else {
                        UpdateThread updateThread = new UpdateThread();
                        updateThread.start();
                    }
                }
            }
        }
    }

    /**
     * A storage denial finishes the activity, and return stops the loop. A phone-state denial only
     * shows a toast and leaves the screen as it is.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if(requestCode == REQUEST_CODE_PERMISSIONS) {
            for(String perm : perms) {
                if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
                    AppUtils.handleStorageDenied(this);

                    Toast.makeText(this, R.string.rationale_permissions_storage_deny, Toast.LENGTH_LONG)
                            .show();

                    this.finish();
                    return;
                }

                if(Manifest.permission.READ_PHONE_STATE.equals(perm)) {
                    Toast.makeText(this, R.string.rationale_permissions_read_phone_state_deny, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            }
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    /**
     * Runs off the main thread: it builds a map from asset name to target path for every database
     * that is missing or older than its asset, copies them, and always ends by posting
     * MSG_UPDATE_COMPLETE.
     */
    private class UpdateThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Runs before the checks below, so in a debuggable build the main database is removed
            // first and then judged as missing.
            clearOldDatabase();

            Map<String, String> copyList = new HashMap<>();

            // 检查主数据库版本，并在数据文件不存在或版本较旧时拷贝
            MainDatabaseFile mainDatabaseFile = MainDatabaseFile.getInstance();
            if(mainDatabaseFile.exists()) {
                int fileVersion = mainDatabaseFile.getVersion();
                int dbVersion = readAssetVersion(MAIN_DB_INFO_FILE);
                // Example: an installed version of 2 against asset text "3" queues a copy. Equal
                // versions, or a newer installed file, are left alone.
                if(fileVersion < dbVersion) {
                    // The open instance is closed before its file is queued for overwrite.
                    mainDatabaseFile.close();
                    copyList.put(MAIN_DB_FILE, mainDatabaseFile.getDbDir() + mainDatabaseFile.getDbName());
                }
            } else {
                copyList.put(MAIN_DB_FILE, mainDatabaseFile.getDbDir() + mainDatabaseFile.getDbName());
            }

            // 检查 beijing 数据库版本，并在数据文件不存在或版本较旧时拷贝
            BeijingDatabaseFile beijingDatabaseFile = BeijingDatabaseFile.getInstance();
            if(beijingDatabaseFile.exists()) {
                int fileVersion = beijingDatabaseFile.getVersion();
                int dbVersion = readAssetVersion(BEIJING_DB_INFO_FILE);
                if(fileVersion < dbVersion) {
                    beijingDatabaseFile.close();
                    copyList.put(BEIJING_DB_FILE, beijingDatabaseFile.getDbDir() + beijingDatabaseFile.getDbName());
                }
            } else {
                copyList.put(BEIJING_DB_FILE, beijingDatabaseFile.getDbDir() + beijingDatabaseFile.getDbName());
            }

            // 检查 shangxi 数据库版本，并在数据文件不存在或版本较旧时拷贝
            ShangxiDatabaseFile shangxiDatabaseFile = ShangxiDatabaseFile.getInstance();
            if(shangxiDatabaseFile.exists()) {
                int fileVersion = shangxiDatabaseFile.getVersion();
                int dbVersion = readAssetVersion(SHANGXI_DB_INFO_FILE);
                if(fileVersion < dbVersion) {
                    shangxiDatabaseFile.close();
                    copyList.put(SHANGXI_DB_FILE, shangxiDatabaseFile.getDbDir() + shangxiDatabaseFile.getDbName());
                }
            } else {
                copyList.put(SHANGXI_DB_FILE, shangxiDatabaseFile.getDbDir() + shangxiDatabaseFile.getDbName());
            }

            // 检查 yiwen 数据库版本，并在数据文件不存在或版本较旧时拷贝
            YiwenDatabaseFile yiwenDatabaseFile = YiwenDatabaseFile.getInstance();
            if(yiwenDatabaseFile.exists()) {
                int fileVersion = yiwenDatabaseFile.getVersion();
                int dbVersion = readAssetVersion(YIWEN_DB_INFO_FILE);
                if(fileVersion < dbVersion) {
                    yiwenDatabaseFile.close();
                    copyList.put(YIWEN_DB_FILE, yiwenDatabaseFile.getDbDir() + yiwenDatabaseFile.getDbName());
                }
            } else {
                copyList.put(YIWEN_DB_FILE, yiwenDatabaseFile.getDbDir() + yiwenDatabaseFile.getDbName());
            }

            // 检查 zhujie 数据库版本，并在数据文件不存在或版本较旧时拷贝
            ZhujieDatabaseFile zhujieDatabaseFile = ZhujieDatabaseFile.getInstance();
            if(zhujieDatabaseFile.exists()) {
                int fileVersion = zhujieDatabaseFile.getVersion();
                int dbVersion = readAssetVersion(ZHUJIE_DB_INFO_FILE);
                if(fileVersion < dbVersion) {
                    zhujieDatabaseFile.close();
                    copyList.put(ZHUJIE_DB_FILE, zhujieDatabaseFile.getDbDir() + zhujieDatabaseFile.getDbName());
                }
            } else {
                copyList.put(ZHUJIE_DB_FILE, zhujieDatabaseFile.getDbDir() + zhujieDatabaseFile.getDbName());
            }

            // MSG_UPDATING goes out before copying starts. Because the handler processes messages
            // in order, any failure message from copyDatabases is handled before the completion
            // message that follows.
            if(copyList.size() > 0) {
                uiHandler.sendEmptyMessage(MSG_UPDATING);
                copyDatabases(copyList);
            }

            uiHandler.sendEmptyMessage(MSG_UPDATE_COMPLETE);
        }

        private void clearOldDatabase() {
            if(DebugGuard.isDebuggable()) {
                MainDatabaseFile mainDatabaseFile = MainDatabaseFile.getInstance();
                String fullPath = mainDatabaseFile.getDbDir() + mainDatabaseFile.getDbName();
                File oldFile = new File(fullPath);
                if(oldFile.exists()) {
                    oldFile.delete();
                }
            }
        }

        /**
         * Reads the whole asset into a buffer sized by available() and parses it with
         * Integer.valueOf. A read failure or unparsable text is reported and yields 0. With 0, any
         * existing file whose version is not negative is kept.
         */
        private int readAssetVersion(String assetFile) {
            int version = 0;
            byte[] content;
            try (InputStream in = getAssets().open(assetFile)) {
                int size = in.available();
                content = new byte[size];
                in.read(content);
            } catch (IOException e) {
                // Frame 0 of a fresh Throwable is this method itself, so the report carries this
                // file's name and the line where the Throwable was created.
                StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
                StackTraceElement element = stackTraceElements[0];
                Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
                return version;
            }

            try {
                String dbVersionStr = new String(content);
                // Integer.valueOf accepts only an optional sign and digits. Text with spaces or a
                // trailing newline throws, and the version stays 0.
                version = Integer.valueOf(dbVersionStr);
            } catch (NumberFormatException e) {
                StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
                StackTraceElement element = stackTraceElements[0];
                Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
            }

            return version;
        }

        /**
         * Needs at least 67108864 bytes (64 × 1024 × 1024) free on the external partition before
         * copying anything. It copies the entries in HashMap order and stops at the first failed
         * copy, which posts MSG_SDCARD_REBOOT. Returns true only when every entry was copied.
         */
        private boolean copyDatabases(Map<String, String> databases) {
            // 至少需要 64MB 可用空间
            if(AppUtils.getExternalPartitionAvail() >= 67108864L) {
                for(String asset : databases.keySet()) {
                    String targetFile = databases.get(asset);
                    if(!copyAssetToFile(asset, targetFile)) {
                        uiHandler.sendEmptyMessage(MSG_SDCARD_REBOOT);
                        Analytics.trackEventWithParam(SplashActivity.this, StatKeys.SPLASH_UPDATE_DATABASE, StatKeys.SPLASH_KEY_RESULT, StatKeys.SPLASH_VALUE_UPDATE_FAILED);
                        return false;
                    }
                }

                Analytics.trackEventWithParam(SplashActivity.this, StatKeys.SPLASH_UPDATE_DATABASE, StatKeys.SPLASH_KEY_RESULT, StatKeys.SPLASH_VALUE_SUCC);
                return true;
            } else {
                // When space is short, nothing is copied and MSG_SDCARD_FULL is posted, which
                // makes the screen show the failure and lets the user exit.
                uiHandler.sendEmptyMessage(MSG_SDCARD_FULL);
                Analytics.trackEventWithParam(SplashActivity.this, StatKeys.SPLASH_UPDATE_DATABASE, StatKeys.SPLASH_KEY_RESULT, StatKeys.SPLASH_VALUE_SDCARD_FULL);
            }

            return false;
        }

        /**
         * Deletes any existing target first and gives up if that delete fails. It then streams the
         * asset in 4096-byte chunks until read returns -1. Both streams are closed by
         * try-with-resources, and an IOException is reported and gives false.
         */
        private boolean copyAssetToFile(String asset, String filePath) {
            File file = new File(filePath);
            if(file.exists()) {
                if(!file.delete()) {
                    return false;
                }
            }

            try (InputStream in = getAssets().open(asset);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

                return true;
            } catch (IOException e) {
                StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
                StackTraceElement element = stackTraceElements[0];
                Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
            }

            return false;
        }
    }

    /**
     * Every branch touches views, so it must run on the main thread. The failure branches set
     * canExit before showing their prompt and reason.
     */
    private class UiHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_SDCARD_NOT_FOUND:
                    canExit = true;

                    if(splashView == null) {
                        guildView.setFailedPrompt(R.string.splash_open_failed);
                        guildView.setFailedReason(R.string.splash_sdcard_notfound);
                    } else {
                        splashView.setFailedPrompt(R.string.splash_open_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_notfound);
                    }

                    break;
                case MSG_SDCARD_FULL:
                    canExit = true;

                    if(splashView == null) {
                        guildView.setFailedPrompt(R.string.splash_update_failed);
                        guildView.setFailedReason(R.string.splash_sdcard_full);
                    } else {
                        splashView.setFailedPrompt(R.string.splash_update_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_full);
                    }

                    break;
                case MSG_SDCARD_REBOOT:
                    canExit = true;

                    if(splashView == null) {
                        guildView.setFailedPrompt(R.string.splash_update_failed);
                        guildView.setFailedReason(R.string.splash_sdcard_reboot);
                    } else {
                        splashView.setFailedPrompt(R.string.splash_update_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_reboot);
                    }

                    break;
                // Only the splash view has an updating state; the guide view shows nothing for
                // this message.
                case MSG_UPDATING:
                    if(splashView != null) {
                        splashView.setIsUpdating(true);
                    }

                    break;
                // Passes canExit along, so the view learns whether the update ended in a failure;
                // it is handled after any failure message posted earlier.
                case MSG_UPDATE_COMPLETE:
                    if(splashView == null) {
                        guildView.setUpdateComplete(canExit);
                    } else {
                        splashView.setIsUpdating(false);
                        splashView.setUpdateComplete(canExit);
                    }
                    break;
                default:
                    DebugGuard.failWithCode(msg.what);
                    break;
            }
        }
    }

    /**
     * AppConfig.rootPath is joined directly with "crash/", so it must end with a separator. mkdirs
     * also creates missing parent directories.
     */
    private void ensureStorageDirs() {
        String appDir = AppConfig.rootPath;
        File appDirFile = new File(appDir);
        if(!appDirFile.exists()) {
            appDirFile.mkdirs();
        }

        String crashDir = AppConfig.rootPath + "crash/";
        File crashDirFile = new File(crashDir);
        if(!crashDirFile.exists()) {
            crashDirFile.mkdirs();
        }
    }

    /**
     * Defaults to true when the key has never been written.
     */
    private boolean isFirstLaunch() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_IS_FIRST, true);
    }

    private void setFirstLaunch(boolean value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_IS_FIRST, value);
        // commit writes the value synchronously, so the flag is saved before the setup continues.
        edit.commit();
    }

    /**
     * With the activity in the foreground, it hides the skip label and sends whichever view exists
     * to the main screen. Otherwise it only records the request in resumed, and onResume carries
     * it out later.
     */
    private void resumeSplash() {
        if(resumed) {
            skipView.setVisibility(View.GONE);
            if(guildView != null) {
                guildView.enterMain();
            }

            if(splashView != null) {
                splashView.enterMain();
            }

        } else {
            resumed = true;
        }
    }

    /**
     * The loader gets this activity as its listener, so its results come back through the onAd
     * callbacks below. MainActivity.class, the ad container and the skip view are handed to it as
     * well.
     */
    private void loadSplashAd() {
        AdConfig config = new AdConfig();
        config.channel = Analytics.getChannel(this);
        config.timeout = 5000;
        config.appInfo = new AdConfig.AppInfo();
        config.appInfo.appName = "wyw";
        config.appInfo.appKey = "YOUR_APP_KEY";
        config.appInfo.deviceId = AppUtils.getDeviceId(this);

        config.platformInfo = new AdConfig.PlatformInfo();
        config.platformInfo.appId = "YOUR_AD_APP_ID";
        config.platformInfo.posId = "YOUR_AD_POS_ID";

        new SplashAdLoader(this, MainActivity.class, adContainer, skipView, config, this);
    }

    /**
     * Swaps the splash view for the ad container and shows the skip label over it.
     */
    @Override
    public void onAdPresent() {
        splashView.setVisibility(View.INVISIBLE);
        adContainer.setVisibility(View.VISIBLE);
        skipView.setVisibility(View.VISIBLE);
        Analytics.trackEventWithParam(this, StatKeys.ADS_SPLASH, StatKeys.ADS_SPLASH_RESULT, "show");
    }

    /**
     * Skips the ad and sends the splash view straight to the main screen, then logs the failure
     * and its error code.
     */
    @Override
    public void onAdFailed(int errId) {
        splashView.enterMain();
        Analytics.trackEventWithParam(this, StatKeys.ADS_SPLASH, StatKeys.ADS_SPLASH_RESULT, "error");
        Analytics.trackEventWithParam(this, StatKeys.ADS_SPLASH, StatKeys.ADS_SPLASH_ERROR, "errorCode:" + errId);
    }

    /**
     * Example: the user taps the ad, so onPause sets paused. When the ad is dismissed, resumed is
     * set to true, and the next onResume calls resumeSplash and enters the main screen. In the
     * foreground, the hand-off happens immediately.
     */
    @Override
    public void onAdDismissed() {
        if(paused) {
            resumed = true;
        } else {
            resumeSplash();
        }
    }

    @Override
    public void onAdClicked() {
        Analytics.trackEventWithParam(this, StatKeys.ADS_SPLASH, StatKeys.ADS_SPLASH_RESULT, "Clicked");
    }

    /**
     * The skip label shows the remaining time rounded to whole seconds. For example, ms = 4600
     * shows 5 and ms = 3400 shows 3, while adEndTime is set to now plus ms minus 5000.
     */
    @Override
    public void onAdTick(long ms) {
        adEndTime = System.currentTimeMillis() + ms - 5000;
        skipView.setText(String.format(getResources().getString(R.string.splash_click_to_skip_format), Math.round(ms / 1000.0f)));
    }

    @Override
    public void onAdAction(String label) {
        AppUtils.handleAdAction(this, label);
    }

    @Override
    public void onAdStatus(int code, String msg) {}

    /**
     * Returning true consumes the back and home keys until a failure message has set canExit;
     * other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!canExit && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
