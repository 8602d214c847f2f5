/*
 * Keeps the package database files in step with the server. checkUpdate loads one server list into
 * DownloadTable, and each download runs on its own DownloadThread: it fetches the zip into a
 * partial file, checks its MD5, unpacks the database entry and records the new version. The static
 * maps downloads, lastThreads and deletions are the shared state. They tell callers what is
 * running and make downloads of one type run one after another and deletes one at a time. Every
 * stage reports to the UI through broadcasts keyed by type. pauseDownload only sets a flag; the
 * thread stops at its next read and leaves the partial file for a later resume.
 */
package com.kk.poem.download;

import android.content.Context;
import android.content.Intent;

import com.kk.poem.common.AppConfig;
import com.kk.poem.common.AppUtils;
import com.kk.poem.common.NetworkUtils;
import com.kk.poem.common.ResultHolder;
import com.kk.poem.data.db.DatabaseFile;
import com.kk.poem.database.beijing.BeijingDatabaseFile;
import com.kk.poem.database.shangxi.ShangxiDatabaseFile;
import com.kk.poem.database.yiwen.YiwenDatabaseFile;
import com.kk.poem.database.zhujie.ZhujieDatabaseFile;
import com.kk.poem.provider.DownloadTable;
import com.kk.poem.provider.PrefsHelper;
import com.kk.poem.report.Analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads, installs and deletes the text packages: 1 zhujie, 2 beijing, 3 yiwen, 4 shangxi.
 * Each package is one database file (wyw_zhujie.db ...); the server ships it as a zip named by the
 * resource name (AppUtils.getPackageName). Other types are never downloading or deleting.
 *
 * The check request (one for all packages):
 * GET http://resupgrade.example/client/package.do?app=kkwyw, answered with
 * {"status":0,"data":[{"resource_name":"wyw_zhujie","service_version":3,"service_userversion":"3",
 * "support_version":0,"update_content":"","download_url":"http://.../client/download.do?resource=wyw_zhujie",
 * "resource_size":12345,"resource_md5":"0123abcd..."}, ...],"message":"ok"}
 * (the fields are the DownloadTable columns of the same names).
 *
 * A download goes to rootPath + "download/<name>.zip.tmp" and resumes from the row's
 * local_downloaded_size with a Range request.
 */
public class PackageDownloader {

    /**
     * The answer lists every package at once; savePackageInfo keeps only names that getType maps
     * to 1–4.
     */
    private static final String CHECK_URL = "http://resupgrade.example/client/package.do?app=kkwyw";

    /**
     * Broadcasts to the UI. Each carries the package type, the STEP ones also a percent from 0 to
     * 100 that is sent only when it changes, and the FINISHED ones a boolean result.
     * ACTION_DOWNLOAD_PAUSE is sent by pauseDownload, not by the thread.
     */
    private static final String ACTION_DOWNLOAD_START = "com.kk.poem.wyw.action.broadcast_download_start";
    private static final String ACTION_DOWNLOAD_STEP = "com.kk.poem.wyw.action.broadcast_download_step";
    private static final String ACTION_DOWNLOAD_FINISHED = "com.kk.poem.wyw.action.broadcast_download_finished";
    private static final String ACTION_DOWNLOAD_PAUSE = "com.kk.poem.wyw.action.broadcast_download_pause";
    private static final String ACTION_UNZIP_START = "com.kk.poem.wyw.action.broadcast_unzip_start";
    private static final String ACTION_UNZIP_STEP = "com.kk.poem.wyw.action.broadcast_unzip_step";
    private static final String ACTION_UNZIP_FINISHED = "com.kk.poem.wyw.action.broadcast_unzip_finished";
    private static final String ACTION_DELETE_START = "com.kk.poem.wyw.action.broadcast_delete_start";
    private static final String ACTION_DELETE_FINISHED = "com.kk.poem.wyw.action.broadcast_delete_finished";

    /**
     * Extra keys: each *_TYPE holds the int type, each *_STEP the int percent and each *_RESULT
     * the boolean outcome.
     */
    private static final String PARAM_DOWNLOAD_TYPE = "param_download_type";
    private static final String PARAM_DOWNLOAD_STEP = "param_download_step";
    private static final String PARAM_DOWNLOAD_RESULT = "param_download_result";
    private static final String PARAM_UNZIP_TYPE = "param_unzip_type";
    private static final String PARAM_UNZIP_STEP = "param_unzip_step";
    private static final String PARAM_UNZIP_RESULT = "param_unzip_result";
    private static final String PARAM_DELETE_TYPE = "param_delete_type";
    private static final String PARAM_DELETE_RESULT = "param_delete_result";

    /** The packages DownloadActivity shows; the start-up check upgrades only these. */
    private static final int[] AUTO_TYPES = new int[] { 1, 3, 4 };

    /** Running downloads (download and unzip), by type. */
    private static final Map<Integer, DownloadThread> downloads = new ConcurrentHashMap<Integer, DownloadThread>();
    /** The last download thread started for each type; a new one waits for it to end. */
    private static final Map<Integer, DownloadThread> lastThreads = new HashMap<Integer, DownloadThread>();
    /**
     * Types whose delete thread is running; add returning false is what turns a second
     * deletePackage for the same type into a no-op.
     */
    private static final Set<Integer> deletions = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    public static boolean isDownloading(int type) {
        // True from startDownload until the thread ends, fails or is paused; during the unzip it
        // stays true, because a pause is refused then.
        return downloads.containsKey(type);
    }

    public static boolean isDeleting(int type) {
        return deletions.contains(type);
    }

    public static boolean isPackageExist(int type) {
        // Checks only the database file, not the download table, so it can be true with no table
        // row.
        return dbExists(type);
    }

    /**
     * The server has a newer version than the package file on the phone.
     */
    public static boolean isUpgradeAvailable(Context context, int type) {
        // Without the file there is nothing to upgrade, so a package that was never installed is
        // never offered here and checkUpdate never downloads it on its own.
        if (!dbExists(type)) {
            return false;
        }
        DownloadTable.DownloadInfo info = DownloadTable.queryByName(context, AppUtils.getPackageName(type));
        // Compares the server version from the last check with the version the file reports; e.g.
        // service_version 3 against a file at version 2 gives true.
        return info.serviceVersion > databaseFile(type).getVersion();
    }

    /**
     * The package file is older than the oldest version this app supports.
     */
    public static boolean isPackageOutdated(Context context, int type) {
        if (!dbExists(type)) {
            return false;
        }
        DownloadTable.DownloadInfo info = DownloadTable.queryByName(context, AppUtils.getPackageName(type));
        // E.g. support_version 3 and a file at version 2 gives true; an equal version still counts
        // as supported.
        return databaseFile(type).getVersion() < info.supportVersion;
    }

    public static boolean hasPartialDownload(Context context, int type) {
        String name = AppUtils.getPackageName(type);
        if (name == null) {
            return false;
        }
        DownloadTable.DownloadInfo info = DownloadTable.queryByName(context, name);
        // Both are needed: the stored size says how far the last run got, and the file must still
        // be there for download to resume from it.
        return info.localDownloadedSize > 0 && getPartialFile(name).exists();
    }

    /**
     * Blocking: asks the server for the packages, fills the download table, then, with auto
     * download on and Wi-Fi, starts the available upgrades.
     */
    public static void checkUpdate(Context context) {
        ResultHolder<String> holder = new ResultHolder<String>(null);
        // Only a 200 answer with a body is parsed. On any other result the table keeps the rows of
        // the last successful check, and the auto download below still runs on them.
        if (AppUtils.requestUrl(CHECK_URL, holder) == 200 && holder.value != null) {
            try {
                JSONObject answer = new JSONObject(holder.value);
                // A non-zero or missing status leaves the table untouched.
                if (answer.optInt("status", -1) == 0) {
                    JSONArray packages = answer.getJSONArray("data");
                    for (int i = 0; i < packages.length(); i++) {
                        // A JSONException from one item ends the loop, so the items after it are
                        // not saved in this check.
                        savePackageInfo(context, packages.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                Analytics.reportError("PackageDownloader.checkUpdate", e.toString());
            }
        }

        // Auto download needs both the setting on and Wi-Fi. It covers only AUTO_TYPES and,
        // through isUpgradeAvailable, only packages whose file already exists.
        if (PrefsHelper.isAutoDownload(context) && NetworkUtils.isWifiConnected(context)) {
            for (int type : AUTO_TYPES) {
                if (!isDownloading(type) && isUpgradeAvailable(context, type)) {
                    startDownload(context, type, true);
                }
            }
        }
    }

    private static void savePackageInfo(Context context, JSONObject item) throws JSONException {
        String name = item.getString("resource_name");
        int type = getType(name);
        // Names that match no type 1–4 get no row.
        if (type == 0) {
            return;
        }
        // An existing row keeps its local fields (downloaded size, downloaded version, unzip status).
        DownloadTable.DownloadInfo info = DownloadTable.queryByName(context, name);
        // queryByName returns an object even when no row matches, with resourceName null; that
        // null is what marks a new row.
        boolean existing = info.resourceName != null;
        info.resourceName = name;
        // getInt and getString throw on a missing field, which aborts this item and, in
        // checkUpdate, the rest of the list; the opt* fields fall back to empty or zero instead.
        info.serviceVersion = item.getInt("service_version");
        info.serviceUserVersion = item.optString("service_userversion");
        info.supportVersion = item.optInt("support_version");
        info.updateContent = item.optString("update_content");
        info.downloadUrl = item.getString("download_url");
        info.resourceSize = item.getInt("resource_size");
        info.resourceMd5 = item.getString("resource_md5");
        if (existing) {
            DownloadTable.updateByName(context, name, info);
        } else {
            // A new row is marked unzipped when the database file is already present, so the row
            // agrees with the file on the phone.
            info.unzipped = dbExists(type);
            DownloadTable.insert(context, info);
        }
    }

    /**
     * Starts the download of a package in a background thread. auto is true when the start-up
     * check starts it rather than the user; both run the same way.
     */
    public static void startDownload(Context context, int type, boolean auto) {
        String name = AppUtils.getPackageName(type);
        if (name == null) {
            return;
        }
        // lastThreads is the lock for the whole check-and-start, so two callers cannot both pass
        // the containsKey test and start two threads for one type.
        synchronized (lastThreads) {
            if (downloads.containsKey(type)) {
                return;
            }
            // The application context keeps the thread from holding the caller's activity. The
            // previous thread, which may still be ending after a pause, is handed in so the new
            // one joins it first.
            DownloadThread thread = new DownloadThread(context.getApplicationContext(), type, name,
                    lastThreads.get(type));
            lastThreads.put(type, thread);
            // downloads gets the thread before it starts, so isDownloading is true at once.
            downloads.put(type, thread);
            thread.start();
        }
    }

    /**
     * Stops a running download, keeping the partial file and the downloaded size. An unzip that
     * has begun is not stopped.
     */
    public static void pauseDownload(Context context, int type) {
        DownloadThread thread = downloads.get(type);
        // pause() is false once the unzip has begun; the thread then stays in downloads and no
        // pause broadcast goes out.
        if (thread != null && thread.pause()) {
            // The two-argument remove drops only this thread's entry, so it cannot remove a newer
            // thread started for the same type.
            downloads.remove(type, thread);
            Intent intent = new Intent(ACTION_DOWNLOAD_PAUSE);
            intent.putExtra(PARAM_DOWNLOAD_TYPE, type);
            context.sendBroadcast(intent);
        }
    }

    public static void deletePackage(Context context, final int type) {
        final String name = AppUtils.getPackageName(type);
        // A null name means the type is no package; add returning false means a delete of this
        // type is already running.
        if (name == null || !deletions.add(type)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                Intent start = new Intent(ACTION_DELETE_START);
                start.putExtra(PARAM_DELETE_TYPE, type);
                appContext.sendBroadcast(start);

                // Releases the open database before its file is deleted.
                databaseFile(type).close();
                File dbFile = new File(dbPath(type));
                dbFile.delete();
                // The partial download goes too, and its stored size is reset so the next download
                // starts from zero.
                getPartialFile(name).delete();
                DownloadTable.updateDownloadedSize(appContext, name, 0);
                // Success is judged by the database file alone.
                boolean ok = !dbFile.exists();

                // Removed before the finished broadcast, so a receiver that checks isDeleting
                // already sees false.
                deletions.remove(type);
                Intent finished = new Intent(ACTION_DELETE_FINISHED);
                finished.putExtra(PARAM_DELETE_TYPE, type);
                finished.putExtra(PARAM_DELETE_RESULT, ok);
                appContext.sendBroadcast(finished);
            }
        }.start();
    }

    private static class DownloadThread extends Thread {
        /**
         * Outcomes of download(): DONE means all bytes are in the file, with the MD5 not yet
         * checked; PAUSED means the loop saw the pause flag; FAILED covers any other stop.
         */
        private static final int RESULT_DONE = 0;
        private static final int RESULT_PAUSED = 1;
        private static final int RESULT_FAILED = 2;

        private final Context context;
        private final int type;
        private final String name;
        private Thread previous;
        /**
         * paused and installing are read and written only in the synchronized methods below, so
         * pause and beginInstall cannot both succeed.
         */
        private boolean paused;
        private boolean installing;

        DownloadThread(Context context, int type, String name, Thread previous) {
            this.context = context;
            this.type = type;
            this.name = name;
            this.previous = previous;
        }

        /** True when the download is stopped; false once the unzip has begun. */
        synchronized boolean pause() {
            if (installing) {
                return false;
            }
            paused = true;
            return true;
        }

        private synchronized boolean isPaused() {
            return paused;
        }

        /**
         * Called once the download is complete. Setting installing under the same lock as pause is
         * what makes a later pauseDownload refuse.
         */
        private synchronized boolean beginInstall() {
            if (paused) {
                return false;
            }
            installing = true;
            return true;
        }

        @Override
        public void run() {
            // A paused thread may still be between two reads; it must be done with the partial
            // file before this one reads its length.
            if (previous != null) {
                try {
                    // The join also waits for the previous thread's last updateDownloadedSize, so
                    // queryByName below reads the size it stored.
                    previous.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the run carries on without having waited.
                    Thread.currentThread().interrupt();
                }
                // Drops the reference once joined.
                previous = null;
            }
            // A pause may have arrived while this thread waited; it then ends before sending any
            // broadcast.
            if (isPaused()) {
                return;
            }

            Intent start = new Intent(ACTION_DOWNLOAD_START);
            start.putExtra(PARAM_DOWNLOAD_TYPE, type);
            context.sendBroadcast(start);

            // info is read once here; its MD5, service version and URL serve the whole run, even
            // if a check updates the row meanwhile.
            DownloadTable.DownloadInfo info = DownloadTable.queryByName(context, name);
            File zipFile = getPartialFile(name);
            int result = download(info, zipFile);
            // isPaused covers a pause that came after download() returned, and beginInstall false
            // covers one that came just before it. Once beginInstall returns true no pause can
            // succeed. A complete file left by such a pause is picked up next time by the offset
            // check in download().
            if (result == RESULT_PAUSED || isPaused() || (result == RESULT_DONE && !beginInstall())) {
                // pauseDownload has sent the pause broadcast.
                return;
            }
            // The MD5 is computed only for a complete file and is compared case-insensitively with
            // the server's value.
            String md5 = result == RESULT_DONE ? md5Of(zipFile) : null;
            if (result == RESULT_DONE && (md5 == null || !md5.equalsIgnoreCase(info.resourceMd5))) {
                // A corrupt file is not resumed: the next download starts from zero.
                zipFile.delete();
                DownloadTable.updateDownloadedSize(context, name, 0);
                result = RESULT_FAILED;
            }
            // A failed download keeps whatever partial file and size download() left, except after
            // a bad MD5 above.
            if (result == RESULT_FAILED) {
                downloads.remove(type, this);
                Intent finished = new Intent(ACTION_DOWNLOAD_FINISHED);
                finished.putExtra(PARAM_DOWNLOAD_TYPE, type);
                finished.putExtra(PARAM_DOWNLOAD_RESULT, false);
                context.sendBroadcast(finished);
                return;
            }

            Intent finished = new Intent(ACTION_DOWNLOAD_FINISHED);
            finished.putExtra(PARAM_DOWNLOAD_TYPE, type);
            finished.putExtra(PARAM_DOWNLOAD_RESULT, true);
            context.sendBroadcast(finished);

            Intent unzipStart = new Intent(ACTION_UNZIP_START);
            unzipStart.putExtra(PARAM_UNZIP_TYPE, type);
            context.sendBroadcast(unzipStart);

            boolean ok = unzip(zipFile);
            if (ok) {
                // The new version and unzip status are recorded only when the database file was
                // replaced.
                DownloadTable.setVersion(context, name, info.serviceVersion);
                DownloadTable.updateUnzipStatus(context, name, true);
            }
            // The zip is removed and its size reset whether or not the unzip worked, so after a
            // failed unzip the package downloads again from zero.
            zipFile.delete();
            DownloadTable.updateDownloadedSize(context, name, 0);

            // Removed before the final broadcast, so receivers already see isDownloading false.
            downloads.remove(type, this);
            Intent unzipFinished = new Intent(ACTION_UNZIP_FINISHED);
            unzipFinished.putExtra(PARAM_UNZIP_TYPE, type);
            unzipFinished.putExtra(PARAM_UNZIP_RESULT, ok);
            context.sendBroadcast(unzipFinished);
        }

        private int download(DownloadTable.DownloadInfo info, File zipFile) {
            if (info.downloadUrl == null) {
                return RESULT_FAILED;
            }
            // Creates the download folder on the first download.
            zipFile.getParentFile().mkdirs();
            // The stored size can lag the file, since it is saved only when the percent changes,
            // and the file can be shorter than the stored size; the smaller one is where both
            // agree. E.g. stored 500000 and a file of 520000 give offset 500000.
            long offset = zipFile.exists() ? Math.min(info.localDownloadedSize, zipFile.length()) : 0;
            // offset > 0 keeps a fresh download with resource_size 0 from counting as complete.
            if (offset > 0 && offset >= info.resourceSize) {
                // Every byte is already here; the MD5 check decides.
                return RESULT_DONE;
            }

            HttpURLConnection connection = null;
            InputStream in = null;
            RandomAccessFile out = null;
            try {
                connection = (HttpURLConnection) new URL(AppConfig.resolveUrl(info.downloadUrl)).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (offset > 0) {
                    // Open-ended range: asks for every byte from offset to the end.
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int code = connection.getResponseCode();
                // A 200 answer to a Range request means the range was ignored, so writing restarts
                // at zero.
                if (code == HttpURLConnection.HTTP_OK) {
                    // The server sent the whole file.
                    offset = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    return RESULT_FAILED;
                }
                // For a 206 the length counts only the remaining bytes, so total adds the offset
                // back. E.g. offset 400000 and 600000 bytes give total 1000000, and done 450000
                // shows 45 percent. Without a length the table's resource_size is used.
                long length = connection.getContentLengthLong();
                long total = length >= 0 ? offset + length : info.resourceSize;

                out = new RandomAccessFile(zipFile, "rw");
                // setLength truncates the file to offset. It drops bytes past the stored size (the
                // extra 20000 in the example above), or everything when the server sent the whole
                // file.
                out.setLength(offset);
                out.seek(offset);
                in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                long done = offset;
                int lastPercent = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    // The flag is checked after each read, so a paused thread stops at its next
                    // read, discards that buffer and stores how far it got.
                    if (isPaused()) {
                        DownloadTable.updateDownloadedSize(context, name, (int) done);
                        return RESULT_PAUSED;
                    }
                    out.write(buffer, 0, len);
                    done += len;
                    // A total of 0 keeps the percent at 0 rather than dividing by zero.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Table writes and broadcasts happen only when the whole percent changes, so
                    // about 101 times a download at most.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        DownloadTable.updateDownloadedSize(context, name, (int) done);
                        Intent step = new Intent(ACTION_DOWNLOAD_STEP);
                        step.putExtra(PARAM_DOWNLOAD_TYPE, type);
                        step.putExtra(PARAM_DOWNLOAD_STEP, percent);
                        context.sendBroadcast(step);
                    }
                }
                // Stores the final size, so a run paused after this point finds every byte present
                // at the offset check and returns DONE.
                DownloadTable.updateDownloadedSize(context, name, (int) done);
                return RESULT_DONE;
            } catch (IOException e) {
                // The partial file and the size stored so far are kept for a later resume.
                Analytics.reportError("PackageDownloader.download", e.toString());
                return RESULT_FAILED;
            } finally {
                closeQuietly(in);
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Writes the zip's database entry next to the database file, then replaces the file.
         */
        private boolean unzip(File zipFile) {
            File dbFile = new File(dbPath(type));
            File tmpFile = new File(dbFile.getPath() + ".tmp");
            ZipFile zip = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                zip = new ZipFile(zipFile);
                ZipEntry entry = null;
                Enumeration<? extends ZipEntry> entries = zip.entries();
                // Takes the first entry whose file name equals the database file's name, at the
                // zip's root or in any folder.
                while (entry == null && entries.hasMoreElements()) {
                    ZipEntry candidate = entries.nextElement();
                    String entryName = candidate.getName();
                    if (entryName.equals(dbFile.getName()) || entryName.endsWith("/" + dbFile.getName())) {
                        entry = candidate;
                    }
                }
                if (entry == null) {
                    return false;
                }

                // getSize is -1 when the zip does not record the size; every step then reports 0
                // percent.
                long total = entry.getSize();
                in = zip.getInputStream(entry);
                out = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        Intent step = new Intent(ACTION_UNZIP_STEP);
                        step.putExtra(PARAM_UNZIP_TYPE, type);
                        step.putExtra(PARAM_UNZIP_STEP, percent);
                        context.sendBroadcast(step);
                    }
                }
                // Closed here, before the rename, so all data is written out under the temp name;
                // setting out to null keeps finally from closing it again.
                out.close();
                out = null;

                // Closes the open database before its file is replaced, so no open handle stays on
                // the old file.
                databaseFile(type).close();
                dbFile.delete();
                // Because the entry is written to the temp file first, a failed extraction leaves
                // the old database in place; only the delete and rename touch it.
                return tmpFile.renameTo(dbFile);
            } catch (IOException e) {
                Analytics.reportError("PackageDownloader.unzip", e.toString());
                return false;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
                // After a successful rename the temp name no longer exists; otherwise this removes
                // the half-written copy.
                tmpFile.delete();
            }
        }
    }

    private static File getPartialFile(String name) {
        // rootPath is read at each call, so once SelfRestartReceiver sets a new root the partial
        // file is looked for there.
        return new File(AppConfig.rootPath + "download/" + name + ".zip.tmp");
    }

    private static int getType(String name) {
        // Tries each package type from 1 to 4; 0 means no name matched.
        for (int type = 1; type <= 4; type++) {
            if (AppUtils.getPackageName(type).equals(name)) {
                return type;
            }
        }
        return 0;
    }

    private static String md5Of(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking gives 0–255, so each byte becomes exactly two lowercase hex digits: e.g.
                // -1 gives ff and 10 gives 0a. 16 bytes make 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException e) {
            Analytics.reportError("PackageDownloader.md5Of", e.toString());
            // null makes run treat the file as corrupt.
            return null;
        } catch (NoSuchAlgorithmException e) {
            Analytics.reportError("PackageDownloader.md5Of", e.toString());
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * For closes whose failure does not change the outcome.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** The package's database file, null for types that are no package. */
    private static DatabaseFile databaseFile(int type) {
        // Types outside 1–4 give null. dbExists checks for it and dbPath does not, so dbPath is
        // called only with package types.
        switch (type) {
            case 1:
                return ZhujieDatabaseFile.getInstance();
            case 2:
                return BeijingDatabaseFile.getInstance();
            case 3:
                return YiwenDatabaseFile.getInstance();
            case 4:
                return ShangxiDatabaseFile.getInstance();
            default:
                return null;
        }
    }

    private static boolean dbExists(int type) {
        DatabaseFile file = databaseFile(type);
        return file != null && file.exists();
    }

    private static String dbPath(int type) {
        DatabaseFile file = databaseFile(type);
        // The directory and name are joined as they are, with no separator added.
        return file.getDbDir() + file.getDbName();
    }
}
