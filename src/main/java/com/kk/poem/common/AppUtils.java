/*
 * Static helpers shared across the app: download checks and progress mapping, recursive folder
 * copy, delete and size, storage and package queries, intents for settings, market and links, and
 * a blocking HTTP GET. The methods keep no state between calls. Only canDownload reads
 * AppConfig.downloadRoot, and requestUrl reaches AppConfig.serverHost through resolveUrl.
 */
package com.kk.poem.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.kk.poem.provider.DownloadTable;
import com.kk.poem.wyw.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUtils {
    private static final String CHANNEL_KEY = "UMENG_CHANNEL";
    /** Free space kept beyond a package's own size before a download is allowed: 64 MB. */
    private static final long DOWNLOAD_SPACE_MARGIN = 64L * 1024L * 1024L;

    /**
     * Storage must be mounted and the download root must have room for the package plus a
     * margin; otherwise a toast says why and false is returned.
     */
    public static boolean canDownload(Context context, int type) {
        if (!isSdcardMounted()) {
            Toast.makeText(context, R.string.sdcard_not_found_to_download, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The download row is looked up by the resource name of the type; for example, type 2
        // gives wyw_beijing. Its resourceSize is compared, as bytes, with the free space.
        DownloadTable.DownloadInfo info = DownloadTable.queryByName(context, getPackageName(type));
        // Example: a 100 MB package needs at least 164 MB usable under downloadRoot, so 150 MB
        // free shows the storage-full toast.
        if (getAvailableSize(AppConfig.downloadRoot) < info.resourceSize + DOWNLOAD_SPACE_MARGIN) {
            Toast.makeText(context, R.string.sdcard_full_to_download, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Copies the folder from into the folder to, sub-folders included.
     */
    public static boolean copyDir(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        if (!source.isDirectory()) {
            return false;
        }
        // An existing target folder is reused: files already in it under other names stay, and
        // files with the same name are overwritten.
        if (!target.exists() && !target.mkdirs()) {
            return false;
        }
        // listFiles returns null when the folder cannot be read, which counts as a failed copy.
        File[] children = source.listFiles();
        if (children == null) {
            return false;
        }
        // The first failing child stops the copy, and everything copied before it stays in place.
        for (File child : children) {
            File dest = new File(target, child.getName());
            if (child.isDirectory()) {
                if (!copyDir(child.getAbsolutePath(), dest.getAbsolutePath())) {
                    return false;
                }
            } else if (!copyFile(child, dest)) {
                return false;
            }
        }
        return true;
    }

    private static boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[64 * 1024];
            int len;
            // With a non-empty buffer, read returns -1 at end of stream and never 0, so the loop
            // ends only when the file is exhausted.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Both streams are closed whatever happened; an error on close is only printed and
            // does not change the returned result.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the file or folder with everything in it; true when it is gone.
     */
    public static boolean deleteDir(File dir) {
        // A missing path counts as already deleted.
        if (!dir.exists()) {
            return true;
        }
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children are deleted first because File.delete removes only empty folders.
                    // Their results are not checked here, but any child left behind makes the
                    // final delete return false.
                    deleteDir(child);
                }
            }
        }
        return dir.delete();
    }

    public static long getDirSize(File dir) {
        if (!dir.exists()) {
            return 0;
        }
        // A plain file counts its own length; a folder counts the sum of everything under it, with
        // folders themselves adding 0.
        if (!dir.isDirectory()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        // A folder whose listing is null adds nothing.
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    /**
     * Usable space is the bytes this app can write, which may be less than the raw free space of
     * the partition.
     */
    public static long getAvailableSize(String path) {
        return new File(path).getUsableSpace();
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string rather than null when the app's own package is not found.
            return "";
        }
    }

    /**
     * The manifest meta-data UMENG_CHANNEL.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Null when the manifest has no meta-data or no UMENG_CHANNEL entry in it.
            return metaData != null ? metaData.getString(CHANNEL_KEY) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static long getExternalPartitionAvail() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static long getExternalPartitionTotal() {
        return Environment.getExternalStorageDirectory().getTotalSpace();
    }

    public static long getInnerPartitionAvail() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    public static long getInnerPartitionTotal() {
        return Environment.getDataDirectory().getTotalSpace();
    }

    /**
     * The resource name of a package type (its database asset name without ".db").
     */
    public static String getPackageName(int type) {
        // Types 1 to 4 map to the four packages; any other type gives null.
        switch (type) {
            case 1:
                return "wyw_zhujie";
            case 2:
                return "wyw_beijing";
            case 3:
                return "wyw_yiwen";
            case 4:
                return "wyw_shangxi";
            default:
                return null;
        }
    }

    /**
     * The first-character index key: the code point of the first character.
     */
    public static int getPinyinId(String ch) {
        // ch must be non-empty or codePointAt throws. A surrogate pair counts as one character, so
        // a character outside the Basic Multilingual Plane gives a value above 0xFFFF.
        return ch.codePointAt(0);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void handleAdAction(Context context, String label) {
        openUrl(context, label);
    }

    /**
     * Opens this app's system settings page, where storage permission can be granted.
     */
    public static void handleStorageDenied(Activity activity) {
        // The package: URI selects this app's own details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Opens this app's page in a market app, or shows a toast when none can open it.
     */
    public static void openGuli(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Checked before starting so a device without a market app gets the toast instead of an
        // exception; the catch covers a start that still fails.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, R.string.no_market, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_market, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * GETs the url (through AppConfig.resolveUrl) and puts the body, as UTF-8, into holder.value.
     * Returns the HTTP response code, or -1 when the request fails.
     */
    public static int requestUrl(String url, ResultHolder<String> holder) {
        HttpURLConnection conn = null;
        try {
            // The URL is rewritten first, so with AppConfig.serverHost set the request goes to
            // that host with the same path. Timeouts are 30 s to connect and 60 s per read.
            conn = (HttpURLConnection) new URL(AppConfig.resolveUrl(url)).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // Codes of 400 and up are read from the error stream, so an error page's body also
            // lands in holder.value; callers must check the returned code.
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            // A null stream leaves holder.value as it was before the call.
            if (in != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                in.close();
                // The body is always decoded as UTF-8, whatever charset the response declares.
                holder.value = new String(bos.toByteArray(), "UTF-8");
            }
            return code;
        } catch (IOException e) {
            android.util.Log.d("AppUtils", "request failed: " + url + " " + e);
            // -1 cannot be mistaken for an HTTP status, since status codes are positive.
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Download phase 0-100 onto the row's figure 0-90.
     */
    public static int toDownloadPercent(int type, int percent) {
        // Integer math truncates: 50 gives 45, 99 gives 89, 100 gives 90.
        return percent * 90 / 100;
    }

    /**
     * Unzip phase 0-100 onto the row's figure 90-100.
     */
    public static int toUnzipPercent(int type, int percent) {
        // 0 gives 90, 50 gives 95 and 100 gives 100, so the unzip phase starts where the download
        // phase ends.
        return 90 + percent * 10 / 100;
    }
}
