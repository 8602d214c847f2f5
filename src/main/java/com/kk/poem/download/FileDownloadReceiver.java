/*
 * When the broadcast arrives, reads the download URL extra and starts a new thread so onReceive
 * returns at once. The thread fetches the URL as resolved by AppConfig, streams it into rootPath +
 * "apk/" and passes the saved path to ApkInstaller. download returns null, and nothing is
 * installed, on a non-200 response, when no file name can be found, or on an IOException.
 */
package com.kk.poem.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kk.poem.common.ApkInstaller;
import com.kk.poem.common.AppConfig;
import com.kk.poem.report.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Receives "com.kk.poem.wyw.action_broadcast_download_file": downloads a sibling app (extra
 * "param_download_url") into rootPath + "apk/" off the main thread and hands it to the
 * installer. The file is named after the URL's resource= parameter, or the server's
 * Content-Disposition file name.
 */
public class FileDownloadReceiver extends BroadcastReceiver {

    private static final String PARAM_DOWNLOAD_URL = "param_download_url";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String url = intent.getStringExtra(PARAM_DOWNLOAD_URL);
        if (url == null) {
            return;
        }
        // The application context outlives this receiver, so the thread can keep using it after
        // onReceive returns.
        final Context appContext = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                String path = download(url);
                if (path != null) {
                    ApkInstaller.install(appContext, path);
                }
            }
        }.start();
    }

    /**
     * Returns the path of the downloaded file, or null when the download failed.
     */
    private static String download(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        try {
            connection = (HttpURLConnection) new URL(AppConfig.resolveUrl(url)).openConnection();
            // Connecting waits at most 15 s and each read at most 30 s. A timeout arrives as an
            // IOException, which deletes any partial file.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The name is taken from the unresolved url. The header is used only when that url has
            // no non-empty resource parameter.
            String fileName = getFileName(url, connection.getHeaderField("Content-Disposition"));
            if (fileName == null) {
                return null;
            }
            File dir = new File(AppConfig.rootPath + "apk/");
            dir.mkdirs();
            // A file of the same name from an earlier download is overwritten.
            file = new File(dir, fileName);
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Closing before returning success flushes the data, so a write error still counts as
            // a failure. Setting out to null keeps finally from closing it a second time.
            out.close();
            out = null;
            return file.getAbsolutePath();
        } catch (IOException e) {
            Analytics.reportError("FileDownloadReceiver.download", e.toString());
            // file is set only once a name is known, so a failure before that has nothing to
            // delete.
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // nothing to do
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String getFileName(String url, String contentDisposition) {
        // For a url ending in ?resource=x the name is x.apk. getName keeps only the last path
        // segment, so resource a/b gives b.apk.
        String resource = Uri.parse(url).getQueryParameter("resource");
        if (resource != null && resource.length() > 0) {
            return new File(resource + ".apk").getName();
        }
        if (contentDisposition != null) {
            // For the header value attachment; filename="a.apk"; x=1, the text after filename= is
            // cut at ';' and its quotes are removed. getName then strips any directories, giving
            // a.apk.
            int pos = contentDisposition.indexOf("filename=");
            if (pos >= 0) {
                String name = contentDisposition.substring(pos + "filename=".length()).trim();
                int end = name.indexOf(';');
                if (end >= 0) {
                    name = name.substring(0, end).trim();
                }
                name = new File(name.replace("\"", "")).getName();
                // A value that shrinks to nothing, such as filename="", returns null, and the
                // download is abandoned.
                if (name.length() > 0) {
                    return name;
                }
            }
        }
        return null;
    }
}
