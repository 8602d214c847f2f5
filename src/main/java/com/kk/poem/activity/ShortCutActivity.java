/*
 * Shortcut entry point that opens the com.kk.poem app when it is installed. Otherwise it copies
 * the bundled kkpoem.apk asset into an apk folder under AppConfig.rootPath on a background thread
 * and passes the copy to ApkInstaller. The activity calls onBackPressed right after starting this
 * work, so it closes at once while the thread keeps the activity as its Context. The installer's
 * result, or a copy failure, is logged to Analytics.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.appkit.core.util.AppLauncher;
import com.appkit.core.util.PackageChecker;
import com.kk.poem.common.ApkInstaller;
import com.kk.poem.common.AppConfig;
import com.kk.poem.report.Analytics;
import com.kk.poem.report.StatKeys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShortCutActivity extends Activity {
    private static final String POEM_PACKAGE = "com.kk.poem";
    private static final String POEM_ASSETS = "kkpoem.apk";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(PackageChecker.isInstalled(this, POEM_PACKAGE)) {
            AppLauncher.launchApp(this, POEM_PACKAGE);
        } else {
            ApkInstallThread thread = new ApkInstallThread(this);
            thread.start();
        }                
        // Runs in both branches and closes the activity without waiting for the install thread.
        onBackPressed();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onActivityResume(this);
        Analytics.trackEvent(this, StatKeys.SHORTCUT_RESUME);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onActivityPause(this);
    }
    
    private class ApkInstallThread extends Thread {
        private Context context;
        public ApkInstallThread(Context context){
            this.context = context;
        }
        
        @Override
        public void run() {
            super.run();
            String dirPath = AppConfig.rootPath + "apk/";
            File dir = new File(dirPath);
            if(!dir.exists()) {
                dir.mkdirs();
            }
            String filePath = dirPath + POEM_ASSETS;
            File file = new File(filePath);
            // Any earlier copy is removed here; copyAsset checks again and gives up if a delete
            // fails.
            if(file.exists()) {
                file.delete();
            }
            
            if(copyAsset(POEM_ASSETS, filePath)) {
                // The installer's boolean is logged as text, so the event parameter is true or
                // false here, and Failed from the else branch.
                boolean result = ApkInstaller.install(context, filePath);
                Analytics.trackEventWithParam(context, StatKeys.INSTALL_NORMAL, StatKeys.INSTALL_NORMAL_KEY, String.valueOf(result));
            } else {
                Analytics.trackEventWithParam(context, StatKeys.INSTALL_NORMAL, StatKeys.INSTALL_NORMAL_KEY, "Failed");
            }
        }
        
        private boolean copyAsset(String assetName, String destPath) {
            File file = new File(destPath);
            if(file.exists()) {
                boolean deleted = file.delete();
                if(!deleted) {
                    return false;
                }
            }
            // Both streams are closed by try-with-resources after the return value is computed; if
            // closing throws an IOException, the catch still runs and the method returns false.
            try (BufferedInputStream in = new BufferedInputStream(getAssets().open(assetName), 256 * 1024);
                 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), 64 * 1024)) {
                byte[] buffer = new byte[64 * 1024];
                int len = 0;
                // The loop ends when read returns -1 at end of stream; it would also stop on 0.
                while( (len = in.read(buffer))  > 0) {
                    out.write(buffer, 0, len);
                }
                return true;
            } catch (IOException e) {
                // The top frame of a fresh Throwable is this copyAsset call, so the error key is
                // this source file's name joined to the line of that Throwable.
                StackTraceElement elements[] = (new Throwable()).getStackTrace();
                String className = elements[0].getFileName();
                int line = elements[0].getLineNumber();
                String msg = className + ":" + line;
                String desc = e.toString();
                Analytics.reportError(msg, desc);
                // Removes any partial copy left by the failed write.
                file.delete();
            }
            return false;
        }
    }
    
}
