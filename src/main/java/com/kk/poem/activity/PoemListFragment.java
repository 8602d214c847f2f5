/*
 * Shows a paged list of poems matching a search condition, with a header card for the last-read
 * poem, a stage picker, and search, category, menu and companion-app buttons. setCondition or a
 * stage pick resets paging and calls loadPoems, which asks PoemRepository for one page of ten
 * rows. The repository answers through onDataLoaded, which replaces or extends the shared poems
 * list and advances page. Scrolling to the end while idle requests the current page at most once,
 * guarded by pageLoaded, and onResume refreshes the header from ReadingHistory. Tapping a row or
 * the header opens DetailActivity with the chosen id and puts an ordered set of list ids in a
 * static field.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.appkit.core.util.AppLauncher;
import com.appkit.core.util.PackageChecker;
import com.kk.poem.data.DataCallbacks;
import com.kk.poem.data.PoemRepository;
import com.kk.poem.data.model.PoemList;
import com.kk.poem.common.AppListConfig;
import com.kk.poem.common.ConditionStore;
import com.kk.poem.common.Constants;
import com.kk.poem.common.FontApplier;
import com.kk.poem.common.NetworkUtils;
import com.kk.poem.common.ReadingHistory;
import com.kk.poem.provider.PrefsHelper;
import com.kk.poem.report.Analytics;
import com.kk.poem.report.StatKeys;
import com.kk.poem.view.CommonDialog;
import com.kk.poem.view.PickerDialog;
import com.kk.poem.wyw.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as its own click listener for the stage picker and as the DataListener that receives
 * repository results.
 */
public class PoemListFragment extends Fragment implements View.OnClickListener, DataCallbacks.DataListener {
	private static final int MODE_REFRESH = 0;
	private static final int MODE_LOAD_MORE = 1;
	private static final int MODE_NONE = 2;
	public static final String EXTRA_CONDITION = "condition";
	private ListView poemListView;
	private TextView titleText;
	private Activity activity;
	private Constants.SearchCondition filter;
	private List<PoemList.Item> poems;
	private PoemAdapter adapter;
	private TextView emptyView;
	private TextView toastText;
	private View headerView;
	private PopupWindow popupWindow;
	private TextView poemNameText;
	private TextView authorText;
	private TextView lastReadingText;
	private TextView lastReadingTimeText;
	private TextView contentText;
	private View readLayout;
	private TextView jieduanText;
	private ImageView redDotImage;
	/**
	 * Rows per request; onDataLoaded also uses it as the threshold that decides whether page
	 * advances.
	 */
	private final int pageSize = 10;
	/**
	 * Maps each page number the scroll listener has already requested to 1, so reaching the end
	 * again does not repeat it; cleared whenever the list restarts at page 1.
	 */
	private SparseArray<Integer> pageLoaded = new SparseArray<Integer>();
	/**
	 * Page number used for the next request, starting at 1; onDataLoaded advances it.
	 */
	private int page = 1;
	/**
	 * Id of the last-read poem shown in the header, -1 until onResume loads one; also added to the
	 * id set passed to DetailActivity.
	 */
	private int currentPoemId = -1;

	/** Per fragment instance, so a recreated fragment inflates its own header. */
	private boolean headerAdded = false;
	private boolean paused = false;
	
	/**
	 * Stage picker trigger; hidden while the list scrolls or the picker dialog is open.
	 */
	View jieduanSpinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = inflater
				.inflate(R.layout.poemlist_main, container, false);
		activity = getActivity();
		poemListView = (ListView) v.findViewById(R.id.poems_lsw);
		jieduanSpinner = v.findViewById(R.id.jieduan_spi);

		// The header views are stored in fields that onResume fills later.
		if (!headerAdded) {
			headerView = LayoutInflater.from(activity).inflate(
					R.layout.poems_header, null);
			readLayout = headerView.findViewById(R.id.read_layout);
			poemNameText = (TextView) headerView.findViewById(R.id.poem_name_tv);
			authorText = (TextView) headerView.findViewById(R.id.poem_author_tv);
			lastReadingText = (TextView) headerView
					.findViewById(R.id.lastreading_text);
			lastReadingTimeText = (TextView) headerView.findViewById(R.id.lastreading_text_time);
			contentText = (TextView) headerView.findViewById(R.id.text_poem_content);
			FontApplier.applyFont(activity, poemNameText, authorText, contentText, lastReadingText);

			// As a header the card takes list position 0, and getItemAtPosition returns null for
			// it, which the click handler relies on.
			poemListView.addHeaderView(headerView);
			headerAdded = true;
		}

		adapter = new PoemAdapter();
		poemListView.setAdapter(adapter);
		poemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows below the header yield their poem id through PoemAdapter.getItem.
				Object item = parent.getItemAtPosition(position);
				// Insertion order matters here, because DetailActivity receives the ids in this
				// order through a static field.
				Set<Integer> ids = new LinkedHashSet<Integer>();
				if (item == null) {
					// Header tap opens the last-read poem and puts its id first, followed by the
					// list ids; a duplicate in the list keeps that first position.
					if (position == 0) {
						Intent detailIntent = new Intent(activity,
								DetailActivity.class);
						detailIntent.putExtra("_id", currentPoemId);
						startActivity(detailIntent);
						ids.add(currentPoemId);
						for (PoemList.Item detailItem : poems) {
							ids.add(detailItem.id);
						}
						DetailActivity.poemIds = ids;
					}
				} else {
					Intent detailIntent = new Intent(activity,
							DetailActivity.class);
					detailIntent.putExtra("_id", (Integer) item);
					startActivity(detailIntent);
					// Removing and re-adding currentPoemId moves it to its place in list order.
					// Example: current 7 and list [3, 7, 9] give [3, 7, 9]; current 7 and list [3,
					// 9] give [7, 3, 9].
					ids.add(currentPoemId);
					for (PoemList.Item detailItem : poems) {
						if(currentPoemId == detailItem.id){
							ids.remove(currentPoemId);
						}
						ids.add(detailItem.id);
					}
					DetailActivity.poemIds = ids;
				}
			}
		});
		poemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Last visible row index plus one, counting the header, taken from the latest
			// onScroll.
			private int lastVisibleEnd = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Within two rows of the end counts as the end. Example: ten poems plus the
					// header make 11 rows, so lastVisibleEnd 11 against a count of 10 loads the
					// current page. That page is marked first, so later idle events skip it.
					if (Math.abs(lastVisibleEnd - adapter.getCount()) <= 2) {
						if (pageLoaded.get(page) == null
								|| pageLoaded.get(page) <= 0) {
							pageLoaded.put(page, 1);
							loadPoems(filter);
						}
					}
				}
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					jieduanSpinner.setVisibility(View.VISIBLE);
				}else{
					jieduanSpinner.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleEnd = firstVisibleItem + visibleItemCount;
			}
		});

		titleText = (TextView) v.findViewById(R.id.title_tv);
		jieduanText = (TextView) v.findViewById(R.id.jieduan_tv);
		FontApplier.applyFont(activity, jieduanText);

		jieduanSpinner.setOnClickListener(this);

		ImageButton scoreApp = (ImageButton) v.findViewById(R.id.score_app);
		scoreApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// handleDownload opens this package if it is installed; otherwise it downloads it
				// from the URL.
				String packageName = "com.lorvalin.yuwen";
				String downloadUrl = "https://upgrade.example/client/dispatch.do?app=kkcpub&resource=kkyuwen&channel=official&versionCode=1";
				handleDownload(packageName,downloadUrl,R.string.mobiledata_download_kkyuwen_package);
				Analytics.trackEvent(getActivity(),StatKeys.DOWNLOAD_YUWEN_MAIN);
			}
		});

		// Shown only when AppListConfig.hasAppKey is true; otherwise it keeps the visibility its
		// layout declares.
		if (AppListConfig.hasAppKey(getActivity()))
			scoreApp.setVisibility(View.VISIBLE);
		View searchBtn = v.findViewById(R.id.toSearch_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSearch(v);
			}
		});

		Button categoryBtn = (Button) v.findViewById(R.id.toCategory_btn);
		categoryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, CategoryActivity.class);
				// The current condition goes to CategoryActivity under EXTRA_CONDITION.
				intent.putExtra(EXTRA_CONDITION, filter);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		final View moreBtn = v.findViewById(R.id.more_btn);
		View moreView = LayoutInflater.from(activity).inflate(
				R.layout.popup_main, null);
		moreView.findViewById(R.id.setting_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						startActivity(new Intent(getActivity(),
								SettingActivity.class));
						popupWindow.dismiss();

					}
				});
		moreView.setFocusableInTouchMode(true);
		Button settingButton = (Button) moreView.findViewById(R.id.setting_btn);
		FontApplier.applyFont(activity, settingButton);

		// Setting a background drawable together with outside-touchable lets a tap outside the
		// popup close it; focusable lets it take key events.
		popupWindow = new PopupWindow(moreView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.showAsDropDown(moreBtn);
			}
		});
		emptyView = (TextView) v.findViewById(R.id.emptyView);
		poemListView.setEmptyView(emptyView);

		toastText = (TextView) v.findViewById(R.id.toast_text);
		FontApplier.applyFont(activity.getApplicationContext(), titleText, emptyView,
				toastText, categoryBtn);
		// Runs here because setCondition may have been called before the view existed, and
		// updateHint skipped its work then because toastText was still null.
		updateHint(filter);
		redDotImage = (ImageView) v.findViewById(R.id.image_reddot);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A pause ends here, so returning from a poem keeps the header and updates it below; the
		// header is detached only when this fragment added none.
		paused = false;
		if(headerView!=null&&(!headerAdded || paused)){
			poemListView.removeHeaderView(headerView);
			headerView = null;
		}
		// The header views exist only after onCreateView has built them.
		if(poemNameText!=null){
			// The record's fields are used as follows: url is the title, savePath the author, md5
			// the poem text, and totalSize the reading time in epoch milliseconds.
			Constants.DownloadInfo info = ReadingHistory.load(activity);
			if (info != null) {
				// The texts are rewritten only when the last-read poem has changed, so returning
				// to the same poem leaves them as they are.
				if (currentPoemId != info.id) {
					currentPoemId = info.id;
					poemNameText.setText(info.url);
					authorText.setText(String.format(getString(R.string.format_zuozhe), info.savePath));

					contentText.setText(info.md5);
					// A time of 0 or less leaves whatever time text was there before.
					if (info.totalSize > 0) {
						String timeString = new SimpleDateFormat("MM-dd-HH:mm")
								.format(new Date(info.totalSize));
						lastReadingTimeText.setText(timeString);
					}
				}
				// The card shows only while the list is not empty.
				if (emptyView.getVisibility() != View.VISIBLE) {
					readLayout.setVisibility(View.VISIBLE);
				}
			} else {
				readLayout.setVisibility(View.GONE);
			}
			// Font size setting: 1 is small, 3 is big, and any other value is mid. It is applied
			// on every resume, so a change made in settings shows on return.
			int mode = PrefsHelper.getFontSize(activity);
			switch (mode) {
			case 1:
				contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
						.getResources().getDimension(R.dimen.text_size_small));
				break;
			case 3:
				contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
						.getResources().getDimension(R.dimen.text_size_big));
				break;
			default:
				contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
						.getResources().getDimension(R.dimen.text_size_mid));
				break;
			}
		}
	}

	/**
	 * Restarts at page 1 and forgets the requested pages before loading. It may run before the
	 * view exists, in which case only the scroll reset is skipped.
	 */
	public void setCondition(Constants.SearchCondition condition) {
		filter = condition;
		page = 1;
		pageLoaded.clear();
		updateHint(condition);
		loadPoems(filter);
		if(poemListView!=null)
			poemListView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					poemListView.setSelection(0);					
				}
			}, 200);
	}

	/**
	 * Sets the stage label from filter and shows the non-empty condition parts joined by '/'.
	 * Example: dynasty A and author B with everything else empty give "A/B". It does nothing until
	 * onCreateView has set toastText.
	 */
	private void updateHint(Constants.SearchCondition condition) {
		if (toastText != null) {
			// An empty stage means no stage filter and shows the all-stages label.
			if(filter.stage.equals("")){
				jieduanText.setText(activity.getString(R.string.jieduan_all));
			}else{
				jieduanText.setText(filter.stage);
			}
			StringBuilder text = new StringBuilder();

			appendPart(text, condition.dynasty);
			appendPart(text, condition.author);
			appendPart(text, condition.category);
			appendPart(text, condition.series);
			appendPart(text, condition.subject);
			if (!TextUtils.isEmpty(text)) {
				toastText.setText(text.toString());
				toastText.setVisibility(View.VISIBLE);
				// Hides the hint after 5000 ms; each call posts its own timer.
				toastText.postDelayed(new Runnable() {
					@Override
					public void run() {
						toastText.setVisibility(View.GONE);
					}
				}, 5000);
			} else {
				toastText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The slash is added only between parts, never first, and null or empty parts are skipped.
	 */
	private void appendPart(StringBuilder text, String part) {
		if (!TextUtils.isEmpty(part)) {
			if (!TextUtils.isEmpty(text))
				text.append('/');
			text.append(part);
		}
	}

	/**
	 * Builds "offset, count" for the given page. Page 1 gives "0, 10" and page 3 gives "20, 10";
	 * page 0 or below clamps the offset to 0.
	 */
	private String buildLimitClause(int page) {
		int start = (page - 1) * pageSize;
		if (start < 0)
			start = 0;
		return start + ", " + pageSize;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stores the current condition through ConditionStore when the fragment is destroyed.
		ConditionStore.saveCondition(activity, filter);
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	public void openSearch(View v) {
		startActivity(new Intent(activity, SearchActivity.class));
	}

	@Override
	public void onDataLoaded(int id, Object data) {
		// Only request id 5, the one loadPoems sends, is handled; other ids are ignored.
		switch (id) {
		case 5:
			// Null data sets the no-result text and changes nothing else.
			if (data == null) {
				emptyView.setText(R.string.poems_no_result);
				break;
			} else {
				// Page 1 replaces the list with the delivered one; later pages are appended to it.
				if (page == 1) {
					poems = (List<PoemList.Item>) data;
					// An empty first page shows the empty view, hides the read card and returns
					// before paging.
					if (poems.size() == 0) {
						emptyView.setText(R.string.poems_no_result);
						emptyView.setVisibility(View.VISIBLE);
						readLayout.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
						return;
					}
				} else {
					List<PoemList.Item> newItems = (List<PoemList.Item>) data;
					poems.addAll(newItems);
				}

				// page advances when the whole list holds at least pageSize rows. Example: 10 rows
				// after page 1 move page to 2, while a 7-row first page leaves page at 1.
				if (poems.size() >= pageSize) {
					page++;
				}
			}

			// Right after the first full page the adapter is attached again, which returns the
			// list to its top; in every other case the list is only notified.
			if (page == 2) {
				poemListView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * Adapts the poems list; getItem returns the poem id, which the click handler casts to
	 * Integer.
	 */
	private class PoemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows until the first page arrives.
			return poems == null ? 0 : poems.size();
		}

		@Override
		public Object getItem(int position) {
			return poems.get(position).id;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Two layouts are used: a full row with a stage label and a compact row without one.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 starts a new stage group and shows the stage label; only used when all stages are listed
			PoemList.Item item = poems.get(position);
			PoemList.Item lastItem = null;
			if (position != 0) {
				lastItem = poems.get(position - 1);
			}
			// With stages [A, A, B] and all stages listed, the types are 0, 1, 0; with a stage
			// filter set, every row is type 1.
			if (filter.stage.equals("")
					&& (lastItem != null && !item.stage.equals(lastItem.stage) || position == 0)) {
				return 0;
			}
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PoemList.Item item = poems.get(position);
			ItemHolder holder = null;
			CompactItemHolder compactHolder = null;
			PoemList.Item lastItem = null;
			if (position != 0)
				lastItem = poems.get(position - 1);
			int type;
			// This is the same rule as getItemViewType. The two must stay in step, because a
			// recycled view's tag is cast according to this type.
			if (filter.stage.equals("")
					&& (lastItem != null && !item.stage.equals(lastItem.stage) || position == 0)) {
				type = 0;
			} else {
				type = 1;
			}
			// A holder is inflated and tagged only for new views; a recycled convertView comes
			// from the same view type, so its tag matches.
			if (convertView == null) {

				if (type == 0) {
					convertView = LayoutInflater.from(activity).inflate(
							R.layout.poems_item, parent, false);
					holder = new ItemHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.item_mingcheng);
					holder.author = (TextView) convertView
							.findViewById(R.id.item_zuozhe);
					holder.summary = (TextView) convertView
							.findViewById(R.id.item_zhaiyao);
					holder.stage = (TextView) convertView
							.findViewById(R.id.item_jieduan);
					convertView.setTag(holder);
					FontApplier.applyFont(activity.getApplicationContext(),
							holder.title, holder.author, holder.summary,
							holder.stage);
				} else {
					convertView = LayoutInflater.from(activity).inflate(
							R.layout.poems_item_n, parent, false);
					compactHolder = new CompactItemHolder();
					compactHolder.title = (TextView) convertView
							.findViewById(R.id.item_mingcheng);
					compactHolder.author = (TextView) convertView
							.findViewById(R.id.item_zuozhe);
					compactHolder.summary = (TextView) convertView
							.findViewById(R.id.item_zhaiyao);
					convertView.setTag(compactHolder);
					FontApplier.applyFont(activity.getApplicationContext(),
							compactHolder.title, compactHolder.author,
							compactHolder.summary);
				}
			} else {
				if (type == 0) {
					holder = (ItemHolder) convertView.getTag();
				} else {
					compactHolder = (CompactItemHolder) convertView.getTag();
				}
			}
			if (type == 0) {
				holder.title.setText(item.title);
				// The format takes the dynasty first, then the author.
				String authorFormat = getResources().getString(
						R.string.poems_item_zuozhe_formater);
				holder.author.setText(String.format(authorFormat, item.dynasty,
						item.author));
				holder.summary.setText(item.summary);
				holder.stage.setText(item.stage);
			} else {
				compactHolder.title.setText(item.title);
				String authorFormat = getResources().getString(
						R.string.poems_item_zuozhe_formater);
				compactHolder.author.setText(String.format(authorFormat,
						item.dynasty, item.author));
				compactHolder.summary.setText(item.summary);
			}

			return convertView;
		}

		class ItemHolder {
			TextView title;
			TextView author;
			TextView summary;
			TextView stage;
		}
		class CompactItemHolder {
			TextView title;
			TextView author;
			TextView summary;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the stage spinner is handled here.
		switch (v.getId()) {
		case R.id.jieduan_spi:
			// Hidden while the picker is open and shown again once a value is picked.
			jieduanSpinner.setVisibility(View.GONE);
			new PickerDialog(activity, new PickerDialog.Listener() {
				
				@Override
				public void onPicked(final String value) {
					jieduanSpinner.setVisibility(View.VISIBLE);
					// A null value leaves the filter and the list unchanged.
					if (value != null) {
						jieduanText.setText(value);
						String stage;
						// The all-stages label maps back to the empty stage, which means no
						// filter.
						if(value.equals(activity.getString(R.string.jieduan_all))){
							stage = "";
						}else{
							stage = value;
						}
						filter.stage = stage;
						// The condition is saved at once, and paging restarts at page 1 with the
						// request marks cleared.
						ConditionStore.saveCondition(activity, filter);
						page = 1;
						// Clears the list in place before the reload, when a page has arrived, and
						// tells the list so.
						if (poems != null)
							poems.clear();
						adapter.notifyDataSetChanged();
						pageLoaded.clear();
						loadPoems(filter);
					}
				}
			}).show();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Requests the current page for the filter from PoemRepository with request id 5, which
	 * onDataLoaded checks, along with the limit for that page. Results come back through
	 * onDataLoaded on this fragment.
	 */
	private void loadPoems(Constants.SearchCondition filter){
		PoemRepository.getInstance(activity).query(
				5,
				filter.dynasty, filter.author,
				filter.category, filter.series,
				filter.subject, buildLimitClause(page),
				filter.stage, 4391L, this);
	}
	
	
	 /**
	  * Launches the app when it is installed. Otherwise, on mobile data it asks first; on Wi-Fi it
	  * sends the download broadcast with the URL right away; with neither it shows a no-network
	  * toast. The mobile check comes before Wi-Fi, so a device reporting mobile data always gets
	  * the prompt.
	  */
	 private void handleDownload(final String packageName, final String downloadUrl, int msgId) {
	        final Activity activity = getActivity();
	        if (PackageChecker.isInstalled(activity, packageName)) {
	            AppLauncher.launchApp(activity, packageName);
	        } else if (NetworkUtils.isMobileNetwork(activity)) {
	            // show the data usage hint dialog
	            final CommonDialog dialog = new CommonDialog(activity);
	            dialog.setMessage(msgId);
	            dialog.setNegativeText(R.string.no);
	            dialog.setPositiveText(R.string.yes);
	            dialog.setNegativeListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    dialog.dismiss();
	                }
	            });
	            dialog.setPositiveListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
						// The download itself is left to whatever receives this broadcast action
						// with the URL extra.
						Intent intent = new Intent("com.kk.poem.wyw.action_broadcast_download_file");
						intent.putExtra("param_download_url",downloadUrl);
						activity.sendBroadcast(intent);
	                    dialog.dismiss();
	                }
	            });
	            dialog.show();
	        } else if (NetworkUtils.isWifiConnected(activity)) {
				Intent intent = new Intent("com.kk.poem.wyw.action_broadcast_download_file");
				intent.putExtra("param_download_url",downloadUrl);
				activity.sendBroadcast(intent);
	            Toast.makeText(activity, R.string.download_start, Toast.LENGTH_SHORT).show();
	        } else {
	            Toast.makeText(activity, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
	        }
	    }
}
