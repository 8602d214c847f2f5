package com.kk.poem.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands an apk file to the system installer through the app's ShareFileProvider.
 */
public class ApkInstaller {
    private static final String AUTHORITY = "com.kk.poem.wyw.fileprovider";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * True when the installer was started.
     */
    public static boolean install(Context context, String apkPath) {
        try {
            Uri uri = FileProvider.getUriForFile(context, AUTHORITY, new File(apkPath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME_TYPE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (IllegalArgumentException e) {
            // the file is outside the provider's paths
            e.printStackTrace();
            return false;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
