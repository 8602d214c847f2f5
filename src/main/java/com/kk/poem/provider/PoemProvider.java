/*
 * Content provider that maps three fixed URIs (setting, download, search_history) to tables of the
 * same names in a single database helper, and forwards query, insert, delete and update to that
 * helper. Each operation first resolves its URI through URI_MATCHER. An unmatched code goes to
 * DebugGuard.failWithCode, and if that call returns, the operation yields null or 0 without
 * touching the database. The write operations notify observers of the given URI after the database
 * call, whether or not any rows changed.
 */
package com.kk.poem.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.kk.poem.common.DebugGuard;

public class PoemProvider extends ContentProvider {
    private static final String AUTHORITY = "com.kk.poem.wyw";

    /**
     * Static, so every provider instance shares one helper. It is set in onCreate, and volatile
     * makes that write visible to other threads.
     */
    private static volatile PoemDatabaseHelper database;
    /**
     * Each public URI is this base plus a path that URI_MATCHER also registers, so the constants
     * and the matcher have to stay in step.
     */
    private static final Uri BASE_URI = Uri.parse("content://"+ AUTHORITY + "/");
    private static final int CODE_SETTING = 1;
    private static final int CODE_DOWNLOAD = 2;
    private static final int CODE_SEARCH_HISTORY = 3;

    public static final Uri SETTING_URI= Uri.parse(BASE_URI.toString() + "setting");
    /**
     * The path reuses DownloadTable.TABLE_NAME, so the URI path and the table name are the same
     * string.
     */
    public static final Uri DOWNLOAD_URI = Uri.parse(BASE_URI.toString() + DownloadTable.TABLE_NAME);
    public static final Uri SEARCH_HISTORY_URI = Uri.parse(BASE_URI.toString() + "search_history");
    /**
     * Any URI not registered below maps to NO_MATCH, including a path with an id appended such as
     * download/5.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "setting", CODE_SETTING);
        URI_MATCHER.addURI(AUTHORITY, DownloadTable.TABLE_NAME, CODE_DOWNLOAD);
        URI_MATCHER.addURI(AUTHORITY, "search_history", CODE_SEARCH_HISTORY);
    }

    @Override
    public boolean onCreate() {
        // Only the first onCreate builds the helper, for database file Poem.db at version 1; later
        // calls keep the existing helper.
        if (database == null) {
            database = new PoemDatabaseHelper(getContext(), "Poem.db", 1);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        if (uri == null) {
            return null;
        }
         String table = null;
            // The same mapping from URI to table is repeated in all four operations, so a new
            // table needs a case added in each of them.
            final int code = URI_MATCHER.match(uri);
            switch (code) {
                case CODE_SETTING: {
                    table = "setting";
                    break;
                }
                case CODE_DOWNLOAD: {
                    table = DownloadTable.TABLE_NAME;
                    break;
                }
                case CODE_SEARCH_HISTORY:{
                    table = "search_history";
                    break;
                }
                default: {
                    DebugGuard.failWithCode(code);
                    break;
                }
            }
            // table is still null only after the default branch, so an unmatched URI never reaches
            // the database.
            if (!TextUtils.isEmpty(table)) {
                return database.query(table, projection, selection, selectionArgs,
                        null, null, sortOrder, null);
            }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri == null) {
            return null;
        }
            String table = null;
            final int code = URI_MATCHER.match(uri);
            switch (code) {
                case CODE_SETTING: {
                    table = "setting";
                    break;
                }
                case CODE_DOWNLOAD: {
                    table = DownloadTable.TABLE_NAME;
                    break;
                }
                case CODE_SEARCH_HISTORY:{
                    table = "search_history";
                    break;
                }
                default: {
                    DebugGuard.failWithCode(code);
                    break;
                }
            }
            if (!TextUtils.isEmpty(table)) {
                long result = database.insert(table, values);
                Uri resUri = null;
                if (result > 0) {
                    resUri = ContentUris.withAppendedId(uri, result);
                }
                // Observers are notified even when the insert produced no row.
                getContext().getContentResolver().notifyChange(uri, null);
                return resUri;
            }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            return 0;
        }
            String table = null;
            final int code = URI_MATCHER.match(uri);
            switch (code) {
                case CODE_SETTING: {
                    table = "setting";
                    break;
                }
                case CODE_DOWNLOAD: {
                    table = DownloadTable.TABLE_NAME;
                    break;
                }
                case CODE_SEARCH_HISTORY:{
                    table = "search_history";
                    break;
                }
                default: {
                    DebugGuard.failWithCode(code);
                    break;
                }
            }
            // An unmatched URI deletes nothing and sends no notification.
            if (TextUtils.isEmpty(table)) {
                return 0;
            }
            int result = database.delete(table, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uri == null) {
            return 0;
        }
            String table = null;
            final int code = URI_MATCHER.match(uri);
            switch (code) {
                case CODE_SETTING: {
                    table = "setting";
                    break;
                }
                case CODE_DOWNLOAD: {
                    table = DownloadTable.TABLE_NAME;
                    break;
                }
                case CODE_SEARCH_HISTORY:{
                    table = "search_history";
                    break;
                }
                default: {
                    DebugGuard.failWithCode(code);
                    break;
                }
            }
            if (TextUtils.isEmpty(table)) {
                return 0;
            }
            // The returned count is what DownloadTable's update methods compare against 0 to
            // decide success.
            int updateCount = database.update(table, values, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return updateCount;
    }
}
