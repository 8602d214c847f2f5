/*
 * Keeps one reading-history record in the private "reading_history" preferences file. Each save
 * overwrites every key of the previous record, and load rebuilds the record into a new
 * DownloadInfo.
 */
package com.kk.poem.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last poem read: id = poem id, url = title, savePath = author, md5 = content,
 * totalSize = time read in ms.
 */
public class ReadingHistory {
    private static final String PREFS_NAME = "reading_history";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_TIME = "time";

    /**
     * Null when nothing has been read yet.
     */
    public static Constants.DownloadInfo load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The id key shows that save has run at least once. After that, any other key that is
        // missing falls back to "" or 0.
        if (!prefs.contains(KEY_ID)) {
            return null;
        }
        Constants.DownloadInfo info = new Constants.DownloadInfo();
        info.id = prefs.getInt(KEY_ID, 0);
        info.url = prefs.getString(KEY_TITLE, "");
        info.savePath = prefs.getString(KEY_AUTHOR, "");
        info.md5 = prefs.getString(KEY_CONTENT, "");
        info.totalSize = prefs.getLong(KEY_TIME, 0L);
        return info;
    }

    public static void save(Context context, Constants.DownloadInfo info) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_ID, info.id);
        // Passing a null string to putString removes that key, so a null title, author or content
        // loads back as "".
        editor.putString(KEY_TITLE, info.url);
        editor.putString(KEY_AUTHOR, info.savePath);
        editor.putString(KEY_CONTENT, info.md5);
        editor.putLong(KEY_TIME, info.totalSize);
        // commit writes to disk synchronously on the calling thread before it returns.
        editor.commit();
    }
}
