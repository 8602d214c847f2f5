/*
 * Drives a poem search screen. Each edit of the input stores the trimmed text in mKeyword;
 * non-empty text starts a SuggestTask for suggestions, and empty text reloads reading history.
 * Explicit searches come from the search button, the keyboard's search action or a hot-author
 * button, and all go through searchKeyword. Background work runs in AsyncTasks whose onPostExecute
 * replaces mHistory, mRelations or mResults, refreshes the matching adapter and calls
 * setPanelMode, which shows one of five panels and hides the rest. Tapping any row records the
 * poem in history when that is enabled and opens DetailActivity with the poem id, while a banner
 * ad is loaded shortly after creation.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.data.DataCallbacks;
import com.kk.poem.data.db.IndexTable;
import com.kk.poem.data.db.MainDatabaseFile;
import com.kk.poem.data.db.PoemTable;
import com.kk.poem.provider.HistoryStore;
import com.kk.poem.provider.PrefsHelper;
import com.kk.poem.report.Analytics;
import com.kk.poem.report.StatKeys;
import com.kk.poem.common.AppUtils;
import com.kk.poem.common.DebugGuard;
import com.kk.poem.common.FontApplier;
import com.kk.poem.wyw.R;
import com.lorvalin.ads.AdConfig;
import com.lorvalin.ads.banner.BannerAd;
import com.lorvalin.ads.banner.BannerAdListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchActivity extends Activity implements TextWatcher,
		View.OnClickListener, AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener, DataCallbacks.DataListener {

	/**
	 * Panel states accepted by setPanelMode; any other value reaches DebugGuard.failWithCode in
	 * its default branch.
	 */
	private static final int MODE_HISTORY = 0x01;
	private static final int MODE_RELATION = 0x02;
	private static final int MODE_LOADING = 0x03;
	private static final int MODE_EMPTY = 0x04;
	private static final int MODE_RESULT = 0x05;

	/**
	 * Row cap applied when copying into the history and suggestion adapters; the single-character
	 * relation view and full search results are not capped.
	 */
	private static final int MAX_RESULTS = 20;

	/**
	 * Each occurrence of the keyword is wrapped in this HTML and the row text goes through
	 * Html.fromHtml, so matches render in this colour.
	 */
	private static final String HIGHLIGHT_FORMAT = "<font color=\"#DD3344\">%s</font>";

	private EditText mSearchInput;
	private ImageView mSearchButton;
	private ImageView mExitButton;
	/**
	 * Its height is set in onCreate to half the screen width.
	 */
	private FrameLayout topLayout;
	private ImageView mClearButton;

	private ListView mHistoryList;
	private FrameLayout mHistoryFrame;
	private TextView mHistoryHint;
	private TextView mHotHint;
	private RelationItemAdapter mHistoryItemAdapter;

	private ListView mRelationList;
	private RelationItemAdapter mRelationItemAdapter;

	private ListView mResultList;
	private HighlightResultAdapter mHighlightResultAdapter;

	private TextView mLoadingText;
	private TextView mNoResultText;

	private HotAuthorClickListener mHotAuthorClickListener;
	/**
	 * Author names keyed by button view id; each button also carries its name as its tag, which is
	 * what HotAuthorClickListener reads.
	 */
	private Map<Integer, String> mHotAuthors;
	private Button[] mHotAuthorButtons;

	/**
	 * onItemClick indexes these lists by the clicked position, so row i of each adapter must be
	 * element i of the matching list. Adapters copy a prefix of the list in update, which keeps
	 * positions aligned.
	 */
	private List<PoemItem> mHistory;
	private List<PoemItem> mRelations;
	private List<PoemItem> mResults;

	/**
	 * Poems for the last queried first character, reused by SuggestTask while the typed keyword
	 * keeps that first character.
	 */
	private SuggestCache mSuggestCache;

	/**
	 * Trimmed input text, or a hot author's name; SuggestTask compares its own keyword against
	 * this to drop results for text that has since changed.
	 */
	private String mKeyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_main);

		// Starts empty so the trim calls in onClick and onEditorAction work before any text has
		// been typed.
		mKeyword = "";

		mHistory = new LinkedList<PoemItem>();
		mRelations = new LinkedList<PoemItem>();
		mResults = new LinkedList<PoemItem>();

		mHistoryItemAdapter = new RelationItemAdapter();
		mRelationItemAdapter = new RelationItemAdapter();
		mHighlightResultAdapter = new HighlightResultAdapter();

		mSuggestCache = new SuggestCache();

		mSearchButton = (ImageView) findViewById(R.id.button_do_search);
		mSearchInput = (EditText) findViewById(R.id.edit_search_input);
		mExitButton = (ImageView) findViewById(R.id.button_exit);

		mHistoryFrame = (FrameLayout) findViewById(R.id.frame_history);
		mClearButton = (ImageView) findViewById(R.id.image_frame);
		mHotHint = (TextView) findViewById(R.id.text_hot);
		mHistoryHint = (TextView) findViewById(R.id.text_history);
		mHistoryList = (ListView) findViewById(R.id.list_history);

		mRelationList = (ListView) findViewById(R.id.list_poem_relation);

		mResultList = (ListView) findViewById(R.id.list_poem_result);

		mLoadingText = (TextView) findViewById(R.id.text_search_loading);
		mNoResultText = (TextView) findViewById(R.id.text_search_none);

		topLayout = (FrameLayout) findViewById(R.id.top_layout);
		// A 1080-pixel-wide screen gives a 540-pixel-tall banner area.
		int screenWidth = AppUtils.getScreenWidth(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, screenWidth / 2);
		topLayout.setLayoutParams(params);
		adsContainer = (FrameLayout) findViewById(R.id.ads_container);
		topImage = (ImageView) findViewById(R.id.top_image);
		// Posted to the main thread and delayed by 100 ms, so the ad loads after onCreate returns.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadAds();
			}
		}, 100);

		mRelationList.setAdapter(mRelationItemAdapter);

		mSearchButton.setOnClickListener(this);
		mSearchInput.setOnClickListener(this);
		mExitButton.setOnClickListener(this);
		mClearButton.setOnClickListener(this);

		mSearchInput.setOnEditorActionListener(this);
		mSearchInput.addTextChangedListener(this);

		mHistoryList.setOnItemClickListener(this);
		mRelationList.setOnItemClickListener(this);
		mResultList.setOnItemClickListener(this);

		// The input's tag is a Boolean read by setPanelMode in MODE_HISTORY to decide whether the
		// clear button shows. It must be set before any setPanelMode call, because unboxing a null
		// tag would throw.
		mSearchInput.setTag(false);

		FontApplier.applyFont(this, mSearchInput, mHotHint, mHistoryHint, mLoadingText,
				mNoResultText);
		initHotAuthors();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.onActivityResume(this);
		Analytics.trackEvent(this, StatKeys.SEARCH_RESUME);
		Editable et = mSearchInput.getText();
		// History is reloaded only when the box is empty, so returning from a detail screen with
		// text in it keeps the current panel.
		if (TextUtils.isEmpty(et)) {
			startLoadHistoryTask();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.onActivityPause(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mSearchButton)) {
			// A blank keyword only shows a hint toast. Otherwise the search runs and the keyboard
			// is hidden.
			if (TextUtils.isEmpty(mKeyword.trim())) {
				Toast.makeText(this, R.string.search_hint_text,
						Toast.LENGTH_SHORT).show();
				return;
			}
			searchKeyword(mKeyword.trim());
			toggleKeyboard(false);
		} else if (v.equals(mSearchInput)) {
			Editable et = mSearchInput.getText();
			String text = et.toString();
			// Tapping an empty input marks the tag true, so the history panel redraws with the
			// clear button visible.
			if (TextUtils.isEmpty(text)) {
				mSearchInput.setTag(true);
				setPanelMode(MODE_HISTORY);
			}
		} else if (v.equals(mExitButton)) {
			this.finish();
		} else if (v.equals(mClearButton)) {
			// Resets the tag and redraws the history panel without the clear button; the history
			// data itself is untouched.
			mSearchInput.setTag(false);
			setPanelMode(MODE_HISTORY);
			toggleKeyboard(false);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			if (TextUtils.isEmpty(mKeyword.trim())) {
				Toast.makeText(this, R.string.search_hint_text,
						Toast.LENGTH_SHORT).show();
				return true;
			}
			toggleKeyboard(false);
			// searchKeyword always returns true, so the search action is consumed.
			return searchKeyword(mKeyword.trim());
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit. Non-empty text moves the cursor to the trimmed length and starts a
		// new SuggestTask; earlier tasks keep running and are discarded by the stale check in
		// their onPostExecute.
		mKeyword = s.toString().trim();

		int length = mKeyword.length();
		if (length > 0) {
			mSearchInput.setSelection(length);
			startSuggestTask();
		} else {
			setPanelMode(MODE_HISTORY);
			startLoadHistoryTask();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// All three branches record the poem in history when the preference allows it, then open
		// DetailActivity with the id under "_id". The relation branch also publishes the ids of
		// every listed suggestion, in list order and without duplicates, through
		// DetailActivity.poemIds.
		if (parent.equals(mHistoryList)) {
			PoemItem item = mHistory.get(position);
			if (PrefsHelper.isHistoryEnabled(this)) {
				HistoryStore.addHistory(this, item.poemId, item.title, "");
			}
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("_id", item.poemId);
			startActivity(intent);
		} else if (parent.equals(mRelationList)) {
			PoemItem item = mRelations.get(position);
			Set<Integer> poemList = new LinkedHashSet<Integer>();
			for (PoemItem p : mRelations) {
				poemList.add(p.poemId);
			}
			DetailActivity.poemIds = poemList;
			if (PrefsHelper.isHistoryEnabled(this)) {
				HistoryStore.addHistory(this, item.poemId, item.title, "");
			}
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("_id", item.poemId);
			startActivity(intent);

		} else if (parent.equals(mResultList)) {
			PoemItem item = mResults.get(position);
			if (PrefsHelper.isHistoryEnabled(this)) {
				HistoryStore.addHistory(this, item.poemId, item.title, "");
			}
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("_id", item.poemId);
			startActivity(intent);
		}

	}

	/**
	 * 设置热门搜索作者
	 */
	private void initHotAuthors() {
		// The listener is shared by all nine author buttons; it tells them apart only by their
		// tag.
		mHotAuthorClickListener = new HotAuthorClickListener();

		Resources resources = this.getResources();
		mHotAuthors = new HashMap<Integer, String>();

		mHotAuthors.put(R.id.button_author_0,
				resources.getString(R.string.hot_author_libai));
		mHotAuthors.put(R.id.button_author_1,
				resources.getString(R.string.hot_author_sushi));
		mHotAuthors.put(R.id.button_author_2,
				resources.getString(R.string.hot_author_liqingzhao));
		mHotAuthors.put(R.id.button_author_3,
				resources.getString(R.string.hot_author_dufu));
		mHotAuthors.put(R.id.button_author_4,
				resources.getString(R.string.hot_author_baijuyi));
		mHotAuthors.put(R.id.button_author_5,
				resources.getString(R.string.hot_author_wangwei));
		mHotAuthors.put(R.id.button_author_6,
				resources.getString(R.string.hot_author_liuyong));
		mHotAuthors.put(R.id.button_author_7,
				resources.getString(R.string.hot_author_menghaoran));
		mHotAuthors.put(R.id.button_author_8,
				resources.getString(R.string.hot_author_dumu));

		// Buttons are filled in HashMap key order, so the index in mHotAuthorButtons does not
		// follow the author_0..8 numbering.
		mHotAuthorButtons = new Button[mHotAuthors.size()];
		int index = 0;
		for (Integer id : mHotAuthors.keySet()) {
			mHotAuthorButtons[index] = (Button) findViewById(id);
			mHotAuthorButtons[index].setTag(mHotAuthors.get(id));
			mHotAuthorButtons[index].setOnClickListener(mHotAuthorClickListener);
			FontApplier.applyFont(this, mHotAuthorButtons[index]);
			index++;
		}
	}

	private boolean searchKeyword(String keyword) {
		showSearchResults(keyword);
		return true;
	}

	private void showSearchResults(String keyword) {
		// A one-character keyword runs no new query; it shows all of mRelations as left by the
		// latest SuggestTask, or the empty panel if none. Longer keywords start SearchPoemTask,
		// which reads mKeyword rather than this argument, so callers set mKeyword first.
		if (keyword.length() == 1) {
			// 单字搜索，输出相关句列表
			mRelationItemAdapter.update(keyword, mRelations, Integer.MAX_VALUE);
			mRelationItemAdapter.notifyDataSetChanged();
			if (mRelations.size() <= 0) {
				setPanelMode(MODE_EMPTY);
			} else {
				setPanelMode(MODE_RELATION);
			}
		} else {
			startSearchTask();
		}
	}

	private void startSuggestTask() {
		SuggestTask task = new SuggestTask(mKeyword);

		// From API 11 the default execute runs tasks one at a time. The thread-pool executor lets
		// suggestion, search and history tasks run side by side.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void startSearchTask() {
		SearchPoemTask task = new SearchPoemTask(mKeyword);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void startLoadHistoryTask() {
		LoadHistoryTask task = new LoadHistoryTask();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void setPanelMode(int mode) {
		// Each case sets the visibility of every panel and detaches the adapters of hidden lists,
		// so only the visible list is bound to data.
		switch (mode) {
		case MODE_HISTORY:
			mHistoryFrame.setVisibility(View.VISIBLE);
			if ((Boolean) mSearchInput.getTag())
				mClearButton.setVisibility(View.VISIBLE);
			else
				mClearButton.setVisibility(View.GONE);
			mHistoryList.setAdapter(mHistoryItemAdapter);
			// The history heading shows only when the adapter holds at least one row.
			if (mHistoryItemAdapter.getCount() > 0) {
				mHistoryHint.setVisibility(View.VISIBLE);
			} else {
				mHistoryHint.setVisibility(View.GONE);
			}
			mRelationList.setVisibility(View.GONE);
			mRelationList.setAdapter(null);
			mLoadingText.setVisibility(View.GONE);
			mNoResultText.setVisibility(View.GONE);
			mResultList.setAdapter(null);
			mResultList.setVisibility(View.GONE);
			break;
		case MODE_RELATION:
			mHistoryFrame.setVisibility(View.GONE);
			mClearButton.setVisibility(View.GONE);
			mHistoryList.setAdapter(null);
			mRelationList.setVisibility(View.VISIBLE);
			mRelationList.setAdapter(mRelationItemAdapter);
			mLoadingText.setVisibility(View.GONE);
			mNoResultText.setVisibility(View.GONE);
			mResultList.setAdapter(null);
			mResultList.setVisibility(View.GONE);
			break;
		case MODE_LOADING:
			mHistoryFrame.setVisibility(View.GONE);
			mClearButton.setVisibility(View.GONE);
			mHistoryList.setAdapter(null);
			mRelationList.setVisibility(View.GONE);
			mRelationList.setAdapter(null);
			mLoadingText.setVisibility(View.VISIBLE);
			mNoResultText.setVisibility(View.GONE);
			mResultList.setAdapter(null);
			mResultList.setVisibility(View.GONE);
			break;
		case MODE_EMPTY:
			mHistoryFrame.setVisibility(View.GONE);
			mClearButton.setVisibility(View.GONE);
			mHistoryList.setAdapter(null);
			mRelationList.setVisibility(View.GONE);
			mRelationList.setAdapter(null);
			mLoadingText.setVisibility(View.GONE);
			mNoResultText.setVisibility(View.VISIBLE);
			mResultList.setAdapter(null);
			mResultList.setVisibility(View.GONE);
			break;
		case MODE_RESULT:
			mHistoryFrame.setVisibility(View.GONE);
			mClearButton.setVisibility(View.GONE);
			mHistoryList.setAdapter(null);
			mRelationList.setVisibility(View.GONE);
			mRelationList.setAdapter(null);
			mLoadingText.setVisibility(View.GONE);
			mNoResultText.setVisibility(View.GONE);
			mResultList.setAdapter(mHighlightResultAdapter);
			mResultList.setVisibility(View.VISIBLE);
			break;
		default:
			DebugGuard.failWithCode(mode);
			break;
		}
	}

	/**
	 * 显示/隐藏键盘
	 * 
	 * @param show
	 *            true : 显示 false :隐藏
	 */
	private void toggleKeyboard(boolean show) {

		// Showing toggles the soft keyboard; hiding needs the input's window token.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
		}

	}

	/**
	 * 按首字索引查询诗词
	 */
	private List<PoemItem> queryPoems(String keyword, long flags) {
		List<PoemItem> items = null;

		// Candidates come from the index entry of the keyword's first character only; for example,
		// "明月" looks up the entry for "明". The method returns null when there is no entry, the
		// entry's count is 0 or the poem query returns null.
		int pinyinId = AppUtils.getPinyinId(keyword.substring(0, 1));
		IndexTable.Entry index = MainDatabaseFile.getInstance().getIndex(pinyinId, 3L);
		if (index != null && index.count > 0) {
			List<PoemTable.Poem> poems = MainDatabaseFile.getInstance().queryPoems(index.poemIds, flags);
			if (poems != null) {
				items = new LinkedList<PoemItem>();

				PoemItem item = null;
				for (PoemTable.Poem poem : poems) {
					item = new PoemItem();
					item.poemId = poem.id;
					item.title = poem.title;
					item.author = poem.author;
					item.summary = poem.summary;
					item.score = poem.score;

					items.add(item);
				}
			}
		}

		return items;
	}

	private class LoadHistoryTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Runs off the main thread. Each stored entry becomes a PoemItem with empty author and
			// summary and score 0. The result is null when nothing is stored.
			List<HistoryStore.Entry> result = HistoryStore.getHistory(SearchActivity.this);
			List<PoemItem> items = null;
			if (result != null && result.size() > 0) {
				items = new LinkedList<PoemItem>();

				for (HistoryStore.Entry entry : result) {
					PoemItem item = new PoemItem();
					item.poemId = entry.poemId;
					item.title = entry.title;
					item.author = "";
					item.summary = "";
					item.score = 0;

					items.add(item);
				}
			}
			return items;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			List<PoemItem> items = (List<PoemItem>) result;

			// An empty result clears mHistory in place instead of replacing it.
			if (items != null && items.size() > 0) {
				mHistory = items;
			} else {
				mHistory.clear();
			}

			// A null keyword turns off highlighting, and at most 20 entries become rows.
			mHistoryItemAdapter.update(null, mHistory, MAX_RESULTS);
			mHistoryItemAdapter.notifyDataSetChanged();

			setPanelMode(MODE_HISTORY);
		}
	}

	/**
	 * 查询推荐
	 */
	private class SuggestTask extends AsyncTask<Object, Object, Object> {

		private String keyword;
		// true when the first character is not cached and has to be queried
		private boolean needQuery;
		private List<PoemItem> cachedPoems;

		public SuggestTask(String keyword) {
			this.keyword = keyword;
			cachedPoems = new LinkedList<PoemItem>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread. Cached poems are copied here so doInBackground never reads
			// mSuggestCache while onProgressUpdate may refill it. With a cache for "春" and the
			// keyword "春风", the cached list is reused.
			String poemCacheKeyword = mSuggestCache.keyword;
			if (!TextUtils.isEmpty(poemCacheKeyword)
					&& poemCacheKeyword.equals(keyword.substring(0, 1))) {

				needQuery = false;
				for (PoemItem item : mSuggestCache.poems) {
					cachedPoems.add(item);
				}
			} else {
				needQuery = true;
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			List<PoemItem> items = null;
			if (needQuery) {
				// publishProgress hands the fresh list to onProgressUpdate on the UI thread, so
				// the cache is refilled even when this task's final result turns out stale.
				items = queryPoems(keyword, 8199L);
				publishProgress(items);
			} else {
				items = cachedPoems;
			}

			if (items == null || items.size() <= 0) {
				return null;
			}

			// A single character returns every poem for it. A longer keyword keeps only poems
			// whose title or author contains the whole keyword, so "春风" keeps a title containing
			// "春风" and drops one that only starts with "春".
			if (keyword.length() == 1)
				return items;

			List<PoemItem> filtered = new LinkedList<PoemItem>();
			for (PoemItem item : items) {
				if (item.title.contains(keyword)
						|| item.author.contains(keyword)) {
					filtered.add(item);
				}
			}

			return filtered;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(Object[] params) {
			// A null query result leaves the previous cache in place.
			if (params[0] == null)
				return;

			super.onProgressUpdate(params);
			List<PoemItem> items = (List<PoemItem>) params[0];
			mSuggestCache.keyword = keyword.substring(0, 1);
			mSuggestCache.poems.clear();
			for (PoemItem item : items) {
				mSuggestCache.poems.add(item);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			List<PoemItem> items = (List<PoemItem>) result;
			// A task for an older keyword that ends after a newer one shows nothing.
			if (!keyword.equals(mKeyword))
				return;

			// mRelations keeps the whole list while the adapter shows at most 20 rows; a later
			// single-character search shows all of it.
			if (items != null && items.size() != 0) {
				mRelations = items;
			} else {
				mRelations.clear();
			}

			mRelationItemAdapter.update(keyword, mRelations, MAX_RESULTS);
			mRelationItemAdapter.notifyDataSetChanged();

			setPanelMode(MODE_RELATION);
		}
	}

	private class SearchPoemTask extends AsyncTask<Object, Object, Object> {

		private String keyword;

		public SearchPoemTask(String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading panel appears on the UI thread before any querying starts.
			setPanelMode(MODE_LOADING);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {

			// First-character index candidates are kept when their title or author contains the
			// keyword. Database matches for the keyword are then appended unless their id is
			// already present.
			List<PoemItem> indexItems = queryPoems(keyword, 12295L);
			List<PoemItem> filteredItems = new LinkedList<PoemItem>();
			if (indexItems != null) {
				for (PoemItem item : indexItems) {
					if (item.title.contains(keyword)
							|| item.author.contains(keyword)) {
						filteredItems.add(item);
					}
				}
			}

			List<PoemTable.Poem> itemsInDb = MainDatabaseFile.getInstance()
					.queryPoems(keyword, 12295L);
			if (itemsInDb != null && itemsInDb.size() > 0) {
				PoemItem item = null;
				for (PoemTable.Poem poem : itemsInDb) {
					if (!containsPoemId(filteredItems, poem.id)) {
						item = new PoemItem();
						item.poemId = poem.id;
						item.title = poem.title;
						item.author = poem.author;
						item.summary = poem.summary;
						item.score = poem.score;
						filteredItems.add(item);
					}
				}

				// Sorting happens only when the database query returned rows, giving descending
				// score order; for example, 90 comes before 75. Otherwise index order stands.
				Collections.sort(filteredItems, new Comparator<PoemItem>() {
					@Override
					public int compare(PoemItem lhs, PoemItem rhs) {
						return rhs.score - lhs.score;
					}
				});
			}

			return filteredItems;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// The keyboard is hidden here as well, since hot-author and button searches also
			// finish through this task.
			toggleKeyboard(false);

			List<PoemItem> items = (List<PoemItem>) result;
			if (items == null || items.size() == 0) {
				mResults.clear();
			} else {
				mResults = items;
			}

			if (mResults.size() == 0) {
				setPanelMode(MODE_EMPTY);
			} else {
				// MODE_RESULT attaches the adapter first; update and notifyDataSetChanged then
				// fill it with the new rows.
				setPanelMode(MODE_RESULT);
				mHighlightResultAdapter.update(keyword, mResults);
				mHighlightResultAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Linear scan by poem id, used to keep each poem once when merging the two query results.
		 */
		private boolean containsPoemId(List<PoemItem> items, int poemId) {
			if (items != null) {
				for (PoemItem item : items) {
					if (item.poemId == poemId)
						return true;
				}
			}
			return false;
		}
	}

	private class RelationItemAdapter extends BaseAdapter {

		private List<PoemItem> items;
		private String keyword;
		private TextView titleText;
		private TextView authorText;

		public RelationItemAdapter() {
			items = new LinkedList<PoemItem>();
		}

		/**
		 * Copies the first min(size, maxCount) poems, so 35 poems with a cap of 20 give 20 rows. A
		 * null or empty keyword turns off highlighting in getView.
		 */
		public void update(String keyword, List<PoemItem> poems, int maxCount) {
			this.keyword = keyword;

			items.clear();

			int baseSize = Math.min(poems.size(), maxCount);

			for (int i = 0; i < baseSize; ++i) {
				items.add(poems.get(i));
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, not poem ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused; only a missing row is inflated.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.search_item, null);
			}

			titleText = (TextView) convertView.findViewById(R.id.text_title);
			authorText = (TextView) convertView.findViewById(R.id.text_author);
			FontApplier.applyFont(SearchActivity.this, titleText, authorText);
			PoemItem item = items.get(position);

			String title = "";
			String author = "";

			if (TextUtils.isEmpty(keyword)) {
				title = item.title;
				author = item.author == null ? "" : item.author;
			} else {
				// Every occurrence of the keyword is wrapped. With keyword "月", "月下独酌" becomes the
				// font-tagged "月" followed by "下独酌".
				String pattern = String.format(HIGHLIGHT_FORMAT, keyword);

				title = item.title.replace(keyword, pattern);
				author = item.author == null ? "" : item.author.replace(
						keyword, pattern);
			}

			titleText.setText(Html.fromHtml(title));
			// Rows with no author, such as history rows whose author is "", hide the author line
			// entirely.
			if (TextUtils.isEmpty(item.author)) {
				authorText.setVisibility(View.GONE);
			} else {
				authorText.setVisibility(View.VISIBLE);
				Resources resources = getResources();
				String authStr = String.format(
						resources.getString(R.string.search_author_format),
						author);
				authorText.setText(Html.fromHtml(authStr));
			}

			return convertView;
		}
	}

	private class HighlightResultAdapter extends BaseAdapter {

		private List<PoemItem> items;
		private String keyword;

		private TextView titleText;
		private TextView authorText;
		private TextView summaryText;

		public HighlightResultAdapter() {
			items = new LinkedList<PoemItem>();
		}

		/**
		 * Copies every poem with no cap, so the list shows the full search result.
		 */
		public void update(String keyword, List<PoemItem> poems) {
			this.keyword = keyword;

			items.clear();

			for (int i = 0; i < poems.size(); ++i) {
				items.add(poems.get(i));
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are poem ids, unlike RelationItemAdapter, which uses positions.
			return items.get(position).poemId;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(SearchActivity.this);
				convertView = inflater.inflate(
						R.layout.poems_item, parent, false);
			}

			titleText = (TextView) convertView.findViewById(R.id.item_mingcheng);
			authorText = (TextView) convertView.findViewById(R.id.item_zuozhe);
			summaryText = (TextView) convertView.findViewById(R.id.item_zhaiyao);

			FontApplier.applyFont(SearchActivity.this, titleText, authorText, summaryText);

			PoemItem item = items.get(position);

			// The same highlight is applied to title, author and summary; an empty author or
			// summary becomes "".
			String pattern = String.format(HIGHLIGHT_FORMAT, keyword);

			String title = item.title.replace(keyword, pattern);
			String author = !TextUtils.isEmpty(item.author) ? item.author
					.replace(keyword, pattern) : "";
			String summary = !TextUtils.isEmpty(item.summary) ? item.summary
					.replace(keyword, pattern) : "";

			titleText.setText(Html.fromHtml(title));
			authorText.setText(Html.fromHtml(author));
			summaryText.setText(Html.fromHtml(summary));

			return convertView;
		}
	}

	/**
	 * One row of data shared by history, suggestion and result lists; score only affects the
	 * search sort.
	 */
	private static class PoemItem {

		public int poemId;
		public String title;
		public String author;
		public String summary;
		public int score;
	}

	/**
	 * Holds the first character in keyword and its poems; SuggestTask both reads and refills it.
	 */
	private static class SuggestCache {

		public String keyword;
		public List<PoemItem> poems;

		public SuggestCache() {
			poems = new LinkedList<PoemItem>();
		}

	}

	/**
	 * 推荐作者点击事件
	 * 
	 */
	private class HotAuthorClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The author name comes from the button tag. It becomes mKeyword so startSearchTask
			// searches for it, though the input text is left unchanged.
			String author = (String) v.getTag();

			mKeyword = author;
			searchKeyword(author);
			toggleKeyboard(false);
		}
	}

	@Override
	public void onDataLoaded(int requestType, Object result) {
		switch (requestType) {
		case 6:
			break;
		default:
			DebugGuard.failWithCode(requestType);
			break;
		}
	}

	private ImageView topImage;
	private FrameLayout adsContainer;

	/**
	 * Both the ad container and the fallback image start visible. A loaded ad hides the image, and
	 * a failed or dismissed ad hides the container and shows the image again. Ad URLs open through
	 * AppUtils.openUrl.
	 */
	private void loadAds() {
		{
			adsContainer.setVisibility(View.VISIBLE);
			topImage.setVisibility(View.VISIBLE);
			AdConfig adConfig = new AdConfig();
			adConfig.channel = Analytics.getChannel(this);
			adConfig.appInfo = new AdConfig.AppInfo();
			adConfig.appInfo.appName = "wyw";
			adConfig.appInfo.appKey = "YOUR_APP_KEY";
			adConfig.appInfo.version = AppUtils.getAppVersion(this);
			adConfig.platformInfo = new AdConfig.PlatformInfo();
			adConfig.platformInfo.appId = "YOUR_PLATFORM_APP_ID";
			adConfig.platformInfo.placementId = "YOUR_PLACEMENT_ID";
			new BannerAd(this, adsContainer, true, adConfig, new BannerAdListener() {
				@Override
				public void onAdEvent(int platform, String message) {
				}

				@Override
				public void onAdLoaded() {
					adsContainer.setVisibility(View.VISIBLE);
					topImage.setVisibility(View.GONE);
				}

				@Override
				public void onAdFailed(int platform) {
					adsContainer.setVisibility(View.GONE);
					topImage.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdDismissed() {
					adsContainer.setVisibility(View.GONE);
					topImage.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdClicked() {

				}

				@Override
				public void onAdTick(long timeMillis) {

				}

				@Override
				public void onAdUrl(String url) {
					AppUtils.openUrl(SearchActivity.this, url);
				}
			});
		}

	}

}
