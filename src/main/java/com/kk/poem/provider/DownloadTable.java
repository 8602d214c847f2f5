/*
 * Defines the download table schema and all access to it. Each row records one resource's server
 * metadata (versions, URL, size, MD5) together with its local download progress and unzip state.
 * Every read and write goes through the ContentResolver at PoemProvider.DOWNLOAD_URI, and rows are
 * selected by resource_name rather than _id. DownloadInfo is the in-memory row: queries fill it
 * field by field, and writes copy its fields into ContentValues. Every method catches any
 * exception, reports it through Analytics, and returns an empty or false result instead of
 * throwing.
 */
package com.kk.poem.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.kk.poem.report.Analytics;

import java.util.LinkedList;
import java.util.List;

public class DownloadTable {
	public static final String TABLE_NAME = "download";
	/**
	 * unzip_status is an INTEGER column. Booleans put into ContentValues are stored as 1 or 0, and
	 * on read any value above 0 counts as unzipped.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS \""
			+ TABLE_NAME
			+ "\"( _id INTEGER PRIMARY KEY AUTOINCREMENT, resource_name TEXT, service_version INTEGER, service_userversion TEXT, "
			+ "support_version INTEGER, update_content TEXT, download_url TEXT, resource_size INTEGER, "
			+ "resource_md5 TEXT, local_download_version INTEGER, local_downloaded_size INTEGER, unzip_status INTEGER)";

	/**
	 * Upgrade statement for tables created without unzip_status. Existing rows receive 1 and
	 * therefore read back as already unzipped.
	 */
	public static final String ADD_UNZIP_STATUS_SQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN unzip_status INTEGER DEFAULT 1";

	/**
	 * One table row. _id is not carried, so resourceName is the only key the methods below use.
	 */
	public static class DownloadInfo {
		public String resourceName;
		public int serviceVersion;
		public String serviceUserVersion;
		public int supportVersion;
		public String updateContent;
		public String downloadUrl;
		public int resourceSize;
		public String resourceMd5;
		public int localDownloadVersion;
		public int localDownloadedSize;
		/**
		 * Derived on read from unzip_status > 0 and written back as 1 or 0.
		 */
		public boolean unzipped;
	}

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_RESOURCE_NAME = "resource_name";
	private static final String COLUMN_SERVICE_VERSION = "service_version";
	private static final String COLUMN_SERVICE_USERVERSION = "service_userversion";
	private static final String COLUMN_SUPPORT_VERSION = "support_version";
	private static final String COLUMN_UPDATE_CONTENT = "update_content";
	private static final String COLUMN_DOWNLOAD_URL = "download_url";
	private static final String COLUMN_RESOURCE_SIZE = "resource_size";
	private static final String COLUMN_RESOURCE_MD5 = "resource_md5";
	private static final String COLUMN_LOCAL_DOWNLOAD_VERSION = "local_download_version";
	private static final String COLUMN_LOCAL_DOWNLOADED_SIZE = "local_downloaded_size";
	private static final String COLUMN_UNZIP_STATUS = "unzip_status";

	/**
	 * Returns the rows in the order the provider yields them, as a new list. A null cursor or an
	 * empty table gives an empty list. An exception part way through keeps the rows already added.
	 * The result is never null.
	 */
	public static List<DownloadInfo> queryAll(Context context) {
		List<DownloadInfo> downloadInfos = new LinkedList<DownloadInfo>();
		String[] projection = { COLUMN_RESOURCE_NAME, COLUMN_SERVICE_VERSION,
				COLUMN_SERVICE_USERVERSION, COLUMN_SUPPORT_VERSION, COLUMN_UPDATE_CONTENT, COLUMN_DOWNLOAD_URL,
				COLUMN_RESOURCE_SIZE, COLUMN_RESOURCE_MD5, COLUMN_LOCAL_DOWNLOAD_VERSION, COLUMN_LOCAL_DOWNLOADED_SIZE,
				COLUMN_UNZIP_STATUS };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(PoemProvider.DOWNLOAD_URI, projection, null, null,
					null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Column indexes are looked up once, before the loop, because every row of the
					// cursor has the same layout.
					int idxResourceName = cursor
							.getColumnIndex(COLUMN_RESOURCE_NAME);
					int idxServiceVersion = cursor
							.getColumnIndex(COLUMN_SERVICE_VERSION);
					int idxServiceUserVersion = cursor
							.getColumnIndex(COLUMN_SERVICE_USERVERSION);
					int idxSupportVersion = cursor
							.getColumnIndex(COLUMN_SUPPORT_VERSION);
					int idxUpdateContent = cursor
							.getColumnIndex(COLUMN_UPDATE_CONTENT);
					int idxDownloadUrl = cursor
							.getColumnIndex(COLUMN_DOWNLOAD_URL);
					int idxResourceSize = cursor
							.getColumnIndex(COLUMN_RESOURCE_SIZE);
					int idxResourceMd5 = cursor
							.getColumnIndex(COLUMN_RESOURCE_MD5);
					int idxLocalDownloadVersion = cursor
							.getColumnIndex(COLUMN_LOCAL_DOWNLOAD_VERSION);
					int idxLocalDownloadedSize = cursor
							.getColumnIndex(COLUMN_LOCAL_DOWNLOADED_SIZE);
					int idxUnzipStatus = cursor
							.getColumnIndex(COLUMN_UNZIP_STATUS);
					do {
						DownloadInfo downloadInfo = new DownloadInfo();
						downloadInfo.resourceName = cursor
								.getString(idxResourceName);
						downloadInfo.serviceVersion = cursor
								.getInt(idxServiceVersion);
						downloadInfo.serviceUserVersion = cursor
								.getString(idxServiceUserVersion);
						downloadInfo.supportVersion = cursor
								.getInt(idxSupportVersion);
						downloadInfo.updateContent = cursor
								.getString(idxUpdateContent);
						downloadInfo.downloadUrl = cursor
								.getString(idxDownloadUrl);
						downloadInfo.resourceSize = cursor
								.getInt(idxResourceSize);
						downloadInfo.resourceMd5 = cursor
								.getString(idxResourceMd5);
						downloadInfo.localDownloadVersion = cursor
								.getInt(idxLocalDownloadVersion);
						downloadInfo.localDownloadedSize = cursor
								.getInt(idxLocalDownloadedSize);

						// For example, a row inserted with unzipped true stores 1 and reads back
						// true, and a row added by ADD_UNZIP_STATUS_SQL holds 1 and also reads
						// true.
						int unzipStatus = cursor.getInt(idxUnzipStatus);
						if(unzipStatus > 0){
							downloadInfo.unzipped = true;
						} else {
							downloadInfo.unzipped = false;
						}
						downloadInfos.add(downloadInfo);

					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			// Element 0 of a freshly built Throwable's stack is this method's own frame, so the
			// report is tagged with this file name and the line of this statement.
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloadInfos;
	}

	/**
	 * Always returns an object, even when no row matches. In that case every field keeps its
	 * default (null strings, 0 ints, unzipped false), so a null resourceName marks a miss. When
	 * several rows share the name, only the first one is read.
	 */
	public static DownloadInfo queryByName(Context context, String resourceName) {
		DownloadInfo downloadInfo = new DownloadInfo();
		String[] projection = { COLUMN_RESOURCE_NAME, COLUMN_SERVICE_VERSION,
				COLUMN_SERVICE_USERVERSION, COLUMN_SUPPORT_VERSION, COLUMN_UPDATE_CONTENT, COLUMN_DOWNLOAD_URL,
				COLUMN_RESOURCE_SIZE, COLUMN_RESOURCE_MD5, COLUMN_LOCAL_DOWNLOAD_VERSION, COLUMN_LOCAL_DOWNLOADED_SIZE,
				COLUMN_UNZIP_STATUS };
		// sqlEscapeString quotes and escapes the name. String.valueOf turns a null name into the
		// text "null", which only matches a row literally named that.
		String where = COLUMN_RESOURCE_NAME + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(resourceName));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(PoemProvider.DOWNLOAD_URI, projection, where, null,
					null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					int idxResourceName = cursor
							.getColumnIndex(COLUMN_RESOURCE_NAME);
					int idxServiceVersion = cursor
							.getColumnIndex(COLUMN_SERVICE_VERSION);
					int idxServiceUserVersion = cursor
							.getColumnIndex(COLUMN_SERVICE_USERVERSION);
					int idxSupportVersion = cursor
							.getColumnIndex(COLUMN_SUPPORT_VERSION);
					int idxUpdateContent = cursor
							.getColumnIndex(COLUMN_UPDATE_CONTENT);
					int idxDownloadUrl = cursor
							.getColumnIndex(COLUMN_DOWNLOAD_URL);
					int idxResourceSize = cursor
							.getColumnIndex(COLUMN_RESOURCE_SIZE);
					int idxResourceMd5 = cursor
							.getColumnIndex(COLUMN_RESOURCE_MD5);
					int idxLocalDownloadVersion = cursor
							.getColumnIndex(COLUMN_LOCAL_DOWNLOAD_VERSION);
					int idxLocalDownloadedSize = cursor
							.getColumnIndex(COLUMN_LOCAL_DOWNLOADED_SIZE);
					int idxUnzipStatus = cursor
							.getColumnIndex(COLUMN_UNZIP_STATUS);

					downloadInfo.resourceName = cursor.getString(idxResourceName);
					downloadInfo.serviceVersion = cursor.getInt(idxServiceVersion);
					downloadInfo.serviceUserVersion = cursor.getString(idxServiceUserVersion);
					downloadInfo.supportVersion = cursor.getInt(idxSupportVersion);
					downloadInfo.updateContent = cursor.getString(idxUpdateContent);
					downloadInfo.downloadUrl = cursor.getString(idxDownloadUrl);
					downloadInfo.resourceSize = cursor.getInt(idxResourceSize);
					downloadInfo.resourceMd5 = cursor.getString(idxResourceMd5);
					downloadInfo.localDownloadVersion = cursor.getInt(idxLocalDownloadVersion);
					downloadInfo.localDownloadedSize = cursor.getInt(idxLocalDownloadedSize);

					int unzipStatus = cursor.getInt(idxUnzipStatus);
					if(unzipStatus > 0){
						downloadInfo.unzipped = true;
					} else {
						downloadInfo.unzipped = false;
					}
				}
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloadInfo;
	}

	/**
	 * Adds a row without looking for an existing row with the same name, so duplicate names can be
	 * stored. The result is true only when the provider returns a non-null URI, which happens when
	 * the new row id is above 0.
	 */
	public static boolean insert(Context context, DownloadInfo downloadInfo) {
		boolean result = false;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(COLUMN_RESOURCE_NAME, downloadInfo.resourceName);
			values.put(COLUMN_SERVICE_VERSION, downloadInfo.serviceVersion);
			values.put(COLUMN_SERVICE_USERVERSION, downloadInfo.serviceUserVersion);
			values.put(COLUMN_SUPPORT_VERSION, downloadInfo.supportVersion);
			values.put(COLUMN_UPDATE_CONTENT, downloadInfo.updateContent);
			values.put(COLUMN_DOWNLOAD_URL, downloadInfo.downloadUrl);
			values.put(COLUMN_RESOURCE_SIZE, downloadInfo.resourceSize);
			values.put(COLUMN_RESOURCE_MD5, downloadInfo.resourceMd5);
			values.put(COLUMN_LOCAL_DOWNLOAD_VERSION, downloadInfo.localDownloadVersion);
			values.put(COLUMN_LOCAL_DOWNLOADED_SIZE, downloadInfo.localDownloadedSize);
			values.put(COLUMN_UNZIP_STATUS, downloadInfo.unzipped);

			// No notification is sent from here; PoemProvider.insert notifies observers of this
			// URI.
			Uri uri = contentResolver.insert(PoemProvider.DOWNLOAD_URI,
					values);
			if (uri != null) {
				result = true;
			}

		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		}

		return result;
	}

	/**
	 * Overwrites every column except resource_name in all rows that have this name. Returns true
	 * if at least one row changed, and false when none matched or an error was caught.
	 */
	public static boolean updateByName(Context context, String resourceName, DownloadInfo info) {
		boolean result = false;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(COLUMN_SERVICE_VERSION, info.serviceVersion);
			values.put(COLUMN_SERVICE_USERVERSION, info.serviceUserVersion);
			values.put(COLUMN_SUPPORT_VERSION, info.supportVersion);
			values.put(COLUMN_UPDATE_CONTENT, info.updateContent);
			values.put(COLUMN_DOWNLOAD_URL, info.downloadUrl);
			values.put(COLUMN_RESOURCE_SIZE, info.resourceSize);
			values.put(COLUMN_RESOURCE_MD5, info.resourceMd5);
			values.put(COLUMN_LOCAL_DOWNLOAD_VERSION, info.localDownloadVersion);
			values.put(COLUMN_LOCAL_DOWNLOADED_SIZE, info.localDownloadedSize);
			values.put(COLUMN_UNZIP_STATUS, info.unzipped);

			String where = COLUMN_RESOURCE_NAME + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(resourceName));
			if (contentResolver.update(PoemProvider.DOWNLOAD_URI, values, where,
					null) > 0) {
				result = true;
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		}
		return result;
	}

	/**
	 * Changes only local_downloaded_size and leaves the other columns as stored.
	 */
	public static boolean updateDownloadedSize(Context context, String resourceName, int localDownloadedSize) {
		boolean result = false;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(COLUMN_LOCAL_DOWNLOADED_SIZE, localDownloadedSize);
			String where = COLUMN_RESOURCE_NAME + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(resourceName));
			if (contentResolver.update(PoemProvider.DOWNLOAD_URI, values, where,
					null) > 0) {
				result = true;
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		}
		return result;
	}

	/**
	 * Changes only unzip_status, storing true as 1 and false as 0.
	 */
	public static boolean updateUnzipStatus(Context context, String resourceName, boolean unzipped) {
		boolean result = false;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(COLUMN_UNZIP_STATUS, unzipped);
			String where = COLUMN_RESOURCE_NAME + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(resourceName));
			if (contentResolver.update(PoemProvider.DOWNLOAD_URI, values, where,
					null) > 0) {
				result = true;
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		}
		return result;
	}

	/**
	 * Unlike the other methods, the name goes in as a selection argument bound to the ?
	 * placeholder rather than as escaped text, and only local_download_version changes.
	 */
	public static boolean setVersion(Context context, String resourceName, int version) {
		boolean result = false;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(COLUMN_LOCAL_DOWNLOAD_VERSION, version);
			String where = COLUMN_RESOURCE_NAME + "= ?";
			if (contentResolver.update(PoemProvider.DOWNLOAD_URI, values, where,
					new String[] { String.valueOf(resourceName) }) > 0) {
				result = true;
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		}
		return result;
	}

    /**
     * Removes every row with this name; returns true when at least one row was deleted.
     */
    public static boolean deleteByName(Context context, String resourceName) {
		boolean result = false;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			String where = COLUMN_RESOURCE_NAME + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(resourceName));
            if (contentResolver.delete(PoemProvider.DOWNLOAD_URI, where,
                    null) > 0) {
				result = true;
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		}
		return result;
	}
}
