/*
 * Runs each list request as a Loader on one background thread, so requests run one at a time in
 * the order they were submitted. The public methods only build the query. load opens wyw.db
 * through MainDatabaseFile, runs the Loader, sends any exception to Analytics and always posts the
 * result, or null, to the listener on the main thread. categoryColumns and PoemTable.columns turn
 * flag bits into column lists, and getInt/getString read an unrequested column as 0 or null.
 */
package com.kk.poem.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kk.poem.data.db.MainDatabaseFile;
import com.kk.poem.data.db.PoemTable;
import com.kk.poem.data.model.AuthorData;
import com.kk.poem.data.model.DynastyData;
import com.kk.poem.data.model.EraData;
import com.kk.poem.data.model.PoemList;
import com.kk.poem.data.model.TextbookData;
import com.kk.poem.data.model.TypeData;
import com.kk.poem.report.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the category lists and the poem list from wyw.db off the main thread. The listener gets
 * (requestType, List or null) on the main thread, null when the database cannot be read.
 */
public class PoemRepository {
	/** Category flag bits: 0 id, 1 name, 2 initial (authors) or index label (textbooks). */
	private static final long FLAG_ID = 1L;
	private static final long FLAG_NAME = 1L << 1;
	/**
	 * Bit 2 maps to a different column per table. The dynasty, type and era loaders pass no column
	 * for it, so there the bit is ignored.
	 */
	private static final long FLAG_INITIAL = 1L << 2;

	/**
	 * Created on the first getInstance call and then shared by every caller, so all requests go
	 * through one executor.
	 */
	private static PoemRepository instance;

	/**
	 * With one worker thread, a slow query delays every later request, and listeners are called in
	 * request order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private PoemRepository() {
	}

	public static synchronized PoemRepository getInstance(Context context) {
		if (instance == null) {
			instance = new PoemRepository();
		}
		return instance;
	}

	public void loadDynastyList(int requestType, final long flags, DataCallbacks.DataListener listener) {
		load(requestType, listener, new Loader() {
			@Override
			public Object load(SQLiteDatabase db) {
				List<DynastyData.DynastyBean> list = new ArrayList<DynastyData.DynastyBean>();
				// Rows come back in _id order. If the flags leave out FLAG_NAME, each bean's name
				// stays null.
				Cursor cursor = db.query("dynasty", categoryColumns(flags, null), null, null, null, null, "_id");
				try {
					while (cursor.moveToNext()) {
						DynastyData.DynastyBean bean = new DynastyData.DynastyBean();
						bean.id = getInt(cursor, "_id");
						bean.name = getString(cursor, "name");
						list.add(bean);
					}
				} finally {
					cursor.close();
				}
				return list;
			}
		});
	}

	/** Authors ordered by their pinyin initial, so each letter of the side index is one block. */
	public void loadAuthorList(int requestType, final long flags, DataCallbacks.DataListener listener) {
		load(requestType, listener, new Loader() {
			@Override
			public Object load(SQLiteDatabase db) {
				List<AuthorData.AuthorBean> list = new ArrayList<AuthorData.AuthorBean>();
				// SQLite can sort by a column that is not selected, so the initial-letter order
				// holds even when the flags leave that column out.
				Cursor cursor = db.query("author", categoryColumns(flags, "initial"), null, null, null, null,
						"initial, _id");
				try {
					while (cursor.moveToNext()) {
						AuthorData.AuthorBean bean = new AuthorData.AuthorBean();
						bean.id = getInt(cursor, "_id");
						bean.name = getString(cursor, "name");
						bean.initial = getString(cursor, "initial");
						list.add(bean);
					}
				} finally {
					cursor.close();
				}
				return list;
			}
		});
	}

	public void loadTypeList(int requestType, final long flags, DataCallbacks.DataListener listener) {
		load(requestType, listener, new Loader() {
			@Override
			public Object load(SQLiteDatabase db) {
				List<TypeData.TypeBean> list = new ArrayList<TypeData.TypeBean>();
				Cursor cursor = db.query("type", categoryColumns(flags, null), null, null, null, null, "_id");
				try {
					while (cursor.moveToNext()) {
						TypeData.TypeBean bean = new TypeData.TypeBean();
						bean.id = getInt(cursor, "_id");
						bean.name = getString(cursor, "name");
						list.add(bean);
					}
				} finally {
					cursor.close();
				}
				return list;
			}
		});
	}

	public void loadEraList(int requestType, final long flags, DataCallbacks.DataListener listener) {
		load(requestType, listener, new Loader() {
			@Override
			public Object load(SQLiteDatabase db) {
				List<EraData.EraBean> list = new ArrayList<EraData.EraBean>();
				Cursor cursor = db.query("era", categoryColumns(flags, null), null, null, null, null, "_id");
				try {
					while (cursor.moveToNext()) {
						EraData.EraBean bean = new EraData.EraBean();
						bean.id = getInt(cursor, "_id");
						bean.name = getString(cursor, "name");
						list.add(bean);
					}
				} finally {
					cursor.close();
				}
				return list;
			}
		});
	}

	public void loadTextbookList(int requestType, final long flags, DataCallbacks.DataListener listener) {
		load(requestType, listener, new Loader() {
			@Override
			public Object load(SQLiteDatabase db) {
				List<TextbookData.TextbookBean> list = new ArrayList<TextbookData.TextbookBean>();
				// index_label is read only when bit 2 is set, and textbooks are ordered by _id,
				// not by label.
				Cursor cursor = db.query("textbook", categoryColumns(flags, "index_label"), null, null, null, null,
						"_id");
				try {
					while (cursor.moveToNext()) {
						TextbookData.TextbookBean bean = new TextbookData.TextbookBean();
						bean.id = getInt(cursor, "_id");
						bean.name = getString(cursor, "name");
						bean.indexLabel = getString(cursor, "index_label");
						list.add(bean);
					}
				} finally {
					cursor.close();
				}
				return list;
			}
		});
	}

	/**
	 * One page of poems matching the condition. Empty fields and an empty stage do not filter;
	 * limit is "offset, count"; rows come ordered by stage (小学, 初中, 高中) so equal stages stand
	 * together. The flags are PoemTable's column bits.
	 */
	public void query(int requestType, final String dynasty, final String author, final String category,
			final String series, final String subject, final String limit, final String stage, final long flags,
			DataCallbacks.DataListener listener) {
		load(requestType, listener, new Loader() {
			@Override
			public Object load(SQLiteDatabase db) {
				StringBuilder selection = new StringBuilder();
				List<String> args = new ArrayList<String>();
				// Each non-empty value adds "column = ?" joined by AND and binds the value as an
				// argument. For example, dynasty "唐" with stage "初中" gives "dynasty = ? AND stage
				// = ?" with args [唐, 初中].
				addCondition(selection, args, "dynasty", dynasty);
				addCondition(selection, args, "author", author);
				// The parameter names differ from the columns they filter: category filters type,
				// series filters era and subject filters textbook.
				addCondition(selection, args, "type", category);
				addCondition(selection, args, "era", series);
				addCondition(selection, args, "textbook", subject);
				addCondition(selection, args, "stage", stage);

				List<PoemList.Item> list = new ArrayList<PoemList.Item>();
				// With no conditions, a null selection and an empty args array return every row.
				// Sorting by stage_order then _id keeps each stage together. A limit of "20, 20"
				// skips 20 rows and returns the next 20.
				Cursor cursor = db.query(PoemTable.TABLE_NAME, PoemTable.columns(flags, "score"),
						selection.length() == 0 ? null : selection.toString(),
						args.toArray(new String[args.size()]), null, null, "stage_order, _id", limit);
				try {
					while (cursor.moveToNext()) {
						PoemList.Item item = new PoemList.Item();
						item.id = getInt(cursor, "_id");
						item.title = getString(cursor, "title");
						item.author = getString(cursor, "author");
						item.dynasty = getString(cursor, "dynasty");
						item.stage = getString(cursor, "stage");
						item.summary = getString(cursor, "summary");
						list.add(item);
					}
				} finally {
					cursor.close();
				}
				return list;
			}
		});
	}

	/**
	 * A query run on the worker thread against the open database. Whatever it returns goes to the
	 * listener unchanged.
	 */
	private interface Loader {
		Object load(SQLiteDatabase db);
	}

	private void load(final int requestType, final DataCallbacks.DataListener listener, final Loader loader) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Object result = null;
				// The database is fetched again for each request, so a file replaced or moved
				// between requests is reopened. If the file is missing, the listener still gets
				// null.
				SQLiteDatabase db = MainDatabaseFile.getInstance().getDatabase();
				if (db != null) {
					try {
						result = loader.load(db);
					} catch (Exception e) {
						// new Throwable() records this run method's own file and line, not where
						// the exception arose, and the exception's text is sent as the message.
						StackTraceElement ste = new Throwable().getStackTrace()[0];
						Analytics.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
					}
				}
				// Copied to a final local so the posted Runnable can capture it.
				final Object data = result;
				// Posting to the main looper makes the listener run on the UI thread whichever
				// thread made the request. A null listener throws there.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onDataLoaded(requestType, data);
					}
				});
			}
		});
	}

	/** The columns of a category table the flags ask for; initialColumn is bit 2's column. */
	private static String[] categoryColumns(long flags, String initialColumn) {
		List<String> columns = new ArrayList<String>();
		if ((flags & FLAG_ID) != 0) {
			columns.add("_id");
		}
		if ((flags & FLAG_NAME) != 0) {
			columns.add("name");
		}
		if ((flags & FLAG_INITIAL) != 0 && initialColumn != null) {
			columns.add(initialColumn);
		}
		// Empty flags still select _id, so the query always names a column. For example, flags 0
		// gives [_id], flags 3 gives [_id, name], and flags 6 with "initial" gives [name,
		// initial].
		if (columns.isEmpty()) {
			columns.add("_id");
		}
		return columns.toArray(new String[columns.size()]);
	}

	private static void addCondition(StringBuilder selection, List<String> args, String column, String value) {
		// TextUtils.isEmpty treats null and "" alike, so either one leaves the column unfiltered.
		if (TextUtils.isEmpty(value)) {
			return;
		}
		if (selection.length() > 0) {
			selection.append(" AND ");
		}
		selection.append(column).append(" = ?");
		args.add(value);
	}

	/** The column's value, 0 when the flags did not ask for it. */
	private static int getInt(Cursor cursor, String column) {
		// getColumnIndex returns -1 for a column not in the result, which is how an unrequested
		// column becomes the default value.
		int index = cursor.getColumnIndex(column);
		return index < 0 ? 0 : cursor.getInt(index);
	}

	/** The column's value, null when the flags did not ask for it. */
	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}
}
