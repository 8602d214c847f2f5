/*
 * Shows one of five category tabs, each a list of names, and passes the name the user taps back to
 * MainActivity as a Constants.SearchCondition. Each tab's list is requested from PoemRepository
 * the first time its radio button is checked. onDataLoaded turns the returned beans into
 * CategoryItem lists, caches them per tab and hands them to the adapter only if that tab is still
 * checked. Per-tab state sits in three SparseArrays keyed by radio button id: a request flag, the
 * value from the incoming condition, and the row matching that value. CategoryAdapter builds the
 * side letter index and highlights that row.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kk.poem.data.DataCallbacks;
import com.kk.poem.data.PoemRepository;
import com.kk.poem.data.model.AuthorData;
import com.kk.poem.data.model.DynastyData;
import com.kk.poem.data.model.EraData;
import com.kk.poem.data.model.TextbookData;
import com.kk.poem.data.model.TypeData;
import com.kk.poem.common.DebugGuard;
import com.kk.poem.common.FontApplier;
import com.kk.poem.common.Constants;
import com.kk.poem.report.Analytics;
import com.kk.poem.view.LetterListView;
import com.kk.poem.wyw.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CategoryActivity extends Activity implements View.OnClickListener,
AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,DataCallbacks.DataListener{
	/**
	 * Initial capacity of the three SparseArrays, one slot per tab.
	 */
	private static final int CATEGORY_COUNT=5;
	private ImageButton backButton;
	private TextView titleView;
	private RadioGroup categoryGroup;
	private RadioButton dynastyRadio;
	private RadioButton authorRadio;
	private RadioButton typeRadio;
	private RadioButton eraRadio;
	private RadioButton textbookRadio;
	private LetterListView letterView;
	private ListView listView;
	private CategoryAdapter adapter;
	private List<CategoryItem> dynastyItems;
	private List<CategoryItem> authorItems;
	private List<CategoryItem> typeItems;
	private List<CategoryItem> eraItems;
	private List<CategoryItem> textbookItems;
	/**
	 * 0 until a request for the tab is issued, then 1; a tab whose list is still null but flagged
	 * 1 issues no second request.
	 */
	private SparseArray<Integer> loadingFlags=new SparseArray<Integer>(CATEGORY_COUNT);
	/**
	 * Value of the incoming SearchCondition field for each tab; updateItems compares item names
	 * against it to find the row to highlight.
	 */
	private SparseArray<String> conditionValues=new SparseArray<String>(CATEGORY_COUNT);
	/**
	 * Row whose name equals the tab's condition value, or -1; read with auto-unboxing in
	 * updateItems and getView.
	 */
	private SparseArray<Integer> selectedPositions=new SparseArray<Integer>(CATEGORY_COUNT);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_main);
		backButton=findViewById(R.id.image_back);
		titleView=findViewById(R.id.title_tv);
		categoryGroup=findViewById(R.id.radiogroup_category);
		dynastyRadio=findViewById(R.id.radio_chaodai);
		authorRadio=findViewById(R.id.radio_zuozhe);
		typeRadio=findViewById(R.id.radio_leixing);
		eraRadio=findViewById(R.id.radio_shiji);
		textbookRadio=findViewById(R.id.radio_jiaocai);
		letterView=findViewById(R.id.letterView);
		listView=findViewById(R.id.list_content);
		backButton.setOnClickListener(this);
		categoryGroup.setOnCheckedChangeListener(this);
		FontApplier.applyFont(getApplicationContext(),titleView,dynastyRadio,authorRadio,
				typeRadio,eraRadio,textbookRadio);
		// Every tab id gets a flag here so that the check in onCheckedChanged unboxes a real
		// Integer; an absent key would give null and throw on unboxing.
		loadingFlags.put(R.id.radio_chaodai, 0);
		loadingFlags.put(R.id.radio_zuozhe, 0);
		loadingFlags.put(R.id.radio_leixing, 0);
		loadingFlags.put(R.id.radio_shiji, 0);
		loadingFlags.put(R.id.radio_jiaocai, 0);
		// Same reason as the flags: -1 means no highlighted row and keeps the later unboxing from
		// meeting null.
		selectedPositions.put(R.id.radio_chaodai, -1);
		selectedPositions.put(R.id.radio_zuozhe, -1);
		selectedPositions.put(R.id.radio_leixing, -1);
		selectedPositions.put(R.id.radio_shiji, -1);
		selectedPositions.put(R.id.radio_jiaocai, -1);
		// Attached while empty; getCount reports 0 until a list arrives.
		adapter=new CategoryAdapter();
		listView.setAdapter(adapter);
		// Tab 1, radio_chaodai, is the default when there is no condition or all of its fields are
		// empty.
		int selectedCode=1;
		Serializable serializable=getIntent().getSerializableExtra(PoemListFragment.EXTRA_CONDITION);
		if(serializable!=null&&serializable instanceof Constants.SearchCondition){
			Constants.SearchCondition condition=(Constants.SearchCondition)serializable;
			conditionValues.put(R.id.radio_chaodai, condition.dynasty);
			conditionValues.put(R.id.radio_zuozhe, condition.author);
			conditionValues.put(R.id.radio_leixing, condition.category);
			conditionValues.put(R.id.radio_shiji, condition.series);
			conditionValues.put(R.id.radio_jiaocai, condition.subject);
			// The first non-empty field in this order picks the opening tab, e.g. a condition with
			// only author and subject set opens tab 2, radio_zuozhe.
			if(!TextUtils.isEmpty(condition.dynasty)){
				selectedCode=1;
			}else if(!TextUtils.isEmpty(condition.author)){
				selectedCode=2;
			}else if(!TextUtils.isEmpty(condition.category)){
				selectedCode=3;
			}else if(!TextUtils.isEmpty(condition.series)){
				selectedCode=4;
			}else if(!TextUtils.isEmpty(condition.subject)){
				selectedCode=5;
			}
		}
		listView.setOnItemClickListener(this);
		// Called last because RadioGroup.check fires onCheckedChanged, which needs the adapter,
		// the state arrays and the list listener already in place.
		selectRadio(selectedCode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//统计
		Analytics.onActivityResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//统计
		Analytics.onActivityPause(this);
	}

	@Override
	public void onClick(View v) {
		if(v.equals(backButton)){
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The checked tab decides which single SearchCondition field receives the tapped name; the
		// other fields keep their defaults.
		int checkedId=categoryGroup.getCheckedRadioButtonId();
		String text=(String)adapter.getItem(position);
		Constants.SearchCondition condition=new Constants.SearchCondition();
		switch(checkedId){
		case R.id.radio_chaodai:
			condition.dynasty=text;
			break;
		case R.id.radio_zuozhe:
			condition.author=text;
			break;
		case R.id.radio_leixing:
			condition.category=text;
			break;
		case R.id.radio_shiji:
			condition.series=text;
			break;
		case R.id.radio_jiaocai:
			condition.subject=text;
			break;
		default:
			DebugGuard.failWithCode(checkedId);
			break;
		}
		Intent intent=new Intent(this,MainActivity.class);
		intent.putExtra(PoemListFragment.EXTRA_CONDITION, condition);
		// An existing MainActivity in the task is brought forward and the activities above it,
		// this one included, are removed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Every case follows one pattern: a cached list is shown at once, otherwise one request is
		// sent and onDataLoaded shows the result. The first argument of each load call must equal
		// the requestType case that handles that list.
		switch(checkedId){
		case R.id.radio_chaodai:
			if(dynastyItems==null){
				// If the user leaves and returns while a request is pending, the flag is already
				// 1, so no duplicate request is sent; the result appears once it arrives, if the
				// tab is checked.
				if(loadingFlags.get(checkedId)<=0){
					loadingFlags.put(checkedId, 1);
					PoemRepository.getInstance(this).loadDynastyList(
							7,
							65535L, this);
				}
			}else{
				adapter.updateItems(dynastyItems);
			}
			break;
		case R.id.radio_zuozhe:
			if(authorItems==null){
				if(loadingFlags.get(checkedId)<=0){
					loadingFlags.put(checkedId, 1);
					PoemRepository.getInstance(this).loadAuthorList(
							8,
							6L,this);
				}
			}else{
				adapter.updateItems(authorItems);
			}
			break;
		case R.id.radio_leixing:
			if(typeItems==null){
				if(loadingFlags.get(checkedId)<=0){
					loadingFlags.put(checkedId, 1);
					PoemRepository.getInstance(this).loadTypeList(
							9,
							65535L,this);
				}
			}else{
				adapter.updateItems(typeItems);
			}
			break;
		case R.id.radio_shiji:
			if(eraItems==null){
				if(loadingFlags.get(checkedId)<=0){
					loadingFlags.put(checkedId, 1);
					PoemRepository.getInstance(this).loadEraList(
							10,
							65535L, this);
				}
			}else{
				adapter.updateItems(eraItems);
			}
			break;
		case R.id.radio_jiaocai:
			if(textbookItems==null){
				if(loadingFlags.get(checkedId)<=0){
					loadingFlags.put(checkedId, 1);
					PoemRepository.getInstance(this).loadTextbookList(
							11,
							65535L, this);
				}
			}else{
				adapter.updateItems(textbookItems);
			}
			break;
		default:
			DebugGuard.failWithCode(checkedId);
			break;
		}
	}

	/**
	 * Maps 1–5 to tabs in the same order as the priority in onCreate; any other value goes to
	 * DebugGuard.
	 */
	private void selectRadio(int order){
		switch(order){
		case 1:
			categoryGroup.check(R.id.radio_chaodai);
			break;
		case 2:
			categoryGroup.check(R.id.radio_zuozhe);
			break;
		case 3:
			categoryGroup.check(R.id.radio_leixing);
			break;
		case 4:
			categoryGroup.check(R.id.radio_shiji);
			break;
		case 5:
			categoryGroup.check(R.id.radio_jiaocai);
			break;
		default:
			DebugGuard.failWithCode(order);
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDataLoaded(int requestType, Object result) {
		// A null result is dropped, leaving the tab's list null and its flag at 1.
		if(result==null){
			return;
		}
		// Each case casts the result to the bean list for that request code; the cast is
		// unchecked, so a wrong pairing fails only when an element is read as the bean type.
		switch(requestType){
		case 7:{
			List<DynastyData.DynastyBean> dynasties=(List<DynastyData.DynastyBean>)result;
			dynastyItems=new ArrayList<CategoryItem>(dynasties.size());
			CategoryItem item;
			for(DynastyData.DynastyBean dynasty:dynasties){
				item=new CategoryItem();
				item.itemId=dynasty.id;
				item.name=dynasty.name;
				dynastyItems.add(item);
			}
			
			// The list is always cached, but shown only if the user is still on this tab;
			// otherwise the next switch to the tab shows it from the cache.
			if(categoryGroup.getCheckedRadioButtonId()==R.id.radio_chaodai){
				adapter.updateItems(dynastyItems);
			}
			break;
		}
		case 8:{
			List<AuthorData.AuthorBean> authors=(List<AuthorData.AuthorBean>)result;
			authorItems=new ArrayList<CategoryItem>(authors.size());
			CategoryItem item;
			for(AuthorData.AuthorBean author:authors){
				item=new CategoryItem();
				item.itemId=author.id;
				item.name=author.name;
				// Only author and textbook items get an initial; items on the other three tabs
				// keep it null, so their letter index holds one null key at row 0.
				item.initial=author.initial;
				authorItems.add(item);
			}
			
			if(categoryGroup.getCheckedRadioButtonId()==R.id.radio_zuozhe){
				adapter.updateItems(authorItems);
			}
			break;
		}
		case 9:{
			List<TypeData.TypeBean> types=(List<TypeData.TypeBean>)result;
			typeItems=new ArrayList<CategoryItem>(types.size());
			CategoryItem item;
			for(TypeData.TypeBean type:types){
				item=new CategoryItem();
				item.itemId=type.id;
				item.name=type.name;
				typeItems.add(item);
			}
			
			if(categoryGroup.getCheckedRadioButtonId()==R.id.radio_leixing){
				adapter.updateItems(typeItems);
			}
			break;
		}
		case 10:{
			List<EraData.EraBean> eras=(List<EraData.EraBean>)result;
			eraItems=new ArrayList<CategoryItem>(eras.size());
			CategoryItem item;
			for(EraData.EraBean era:eras){
				item=new CategoryItem();
				item.itemId=era.id;
				item.name=era.name;
				eraItems.add(item);
			}
			
			if(categoryGroup.getCheckedRadioButtonId()==R.id.radio_shiji){
				adapter.updateItems(eraItems);
			}
			break;
		}
		case 11:{
			List<TextbookData.TextbookBean> textbooks=(List<TextbookData.TextbookBean>)result;
			textbookItems=new ArrayList<CategoryItem>(textbooks.size());
			CategoryItem item;
			for(TextbookData.TextbookBean textbook:textbooks){
				item=new CategoryItem();
				item.itemId=textbook.id;
				item.name=textbook.name;
				item.initial=textbook.indexLabel;
				// one character per line for the side index
				StringBuilder builder=new StringBuilder();
				// Puts each character on its own line, e.g. label "ABC" becomes "A\nB\nC"; an
				// empty label stays empty, and a null indexLabel would throw here.
				for(int i=0;i<item.initial.length();i++){
					builder.append(item.initial.charAt(i));
					if(i<item.initial.length()-1){
						builder.append("\n");
					}
				}
				item.initial=builder.toString();
				textbookItems.add(item);
			}
			
			if(categoryGroup.getCheckedRadioButtonId()==R.id.radio_jiaocai){
				adapter.updateItems(textbookItems);
			}
			break;
		}
		default:
			DebugGuard.failWithCode(requestType);
			break;
		}
		
	}
	
	/**
	 * name is both the shown text and the value placed into the search condition; initial groups
	 * rows for the side letter index.
	 */
	private class CategoryItem{
		public int itemId;
		public String name;
		public String initial;
	}

	private class CategoryAdapter extends BaseAdapter{

		private List<CategoryItem> items;
		
		public CategoryAdapter(){
			super();
		}
		
		/**
		 * Replaces the backing list, finds the highlighted row, rebuilds the letter index and then
		 * notifies the ListView. The letter map keeps the first row of each initial in first-seen
		 * order, e.g. initials A, A, B give A→0 and B→2. When the tab's condition value is null no
		 * name matches; if several names match, the last one wins.
		 */
		private void updateItems(final List<CategoryItem> items){
			this.items=items;
			int checkedId=categoryGroup.getCheckedRadioButtonId();
			String conditionStr=conditionValues.get(checkedId);
			final Map<String,Integer> letterPositions = new LinkedHashMap<String, Integer>();
			CategoryItem item;
			for(int i=0;i<items.size();i++){
				item=items.get(i);
				if(item.name.equals(conditionStr)){
					selectedPositions.put(checkedId, i);
				}
				if (!letterPositions.containsKey(item.initial)) {
					letterPositions.put(item.initial, i);
				}
			}
			
			// A fresh listener replaces the previous one on each call and closes over this call's
			// map, so the index always targets the list just installed.
			letterView.setListData(letterPositions.keySet().toArray(new String[]{}));
			letterView.setVisibility(View.VISIBLE);
            letterView.setOnTouchingLetterChangedListener(new LetterListView.LetterTouchListener() {  
                @Override  
                public void onLetterChanged(String letter) {
                    if (letterPositions.get(letter) != null) {
                        int position = letterPositions.get(letter);
                        listView.setSelection(position);  
                    }  
                }
            });
			
			// Scrolls to the highlighted row, if any, before notifyDataSetChanged redraws the
			// rows.
			int selectedPosition=selectedPositions.get(checkedId);
			if(selectedPosition>=0){
				listView.setSelection(selectedPosition);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items==null?0:items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the name, which onItemClick casts to String; calling this before any list is
			// set would throw because items is null.
			return items.get(position).name;
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used; onItemClick works from the position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows get a ViewHolder and the font once; recycled rows reuse both through the
			// tag.
			if(convertView==null){
				convertView=LayoutInflater.from(CategoryActivity.this)
						.inflate(R.layout.category_item, parent,false);
				holder=new ViewHolder();
				holder.textView=convertView.findViewById(R.id.item_tv);
				convertView.setTag(holder);
				FontApplier.applyFont(getApplicationContext(),holder.textView);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			holder.textView.setText(items.get(position).name);
			int checkedId=categoryGroup.getCheckedRadioButtonId();
			int selectedPosition=selectedPositions.get(checkedId);
			// Both branches set the background because a recycled row still carries the one from
			// its previous position.
			if(selectedPosition==position){
				convertView.setBackgroundResource(R.drawable.category_selector);
			}else{
				convertView.setBackgroundResource(R.drawable.category_selector_null);
			}
			return convertView;
		}
		
		private class ViewHolder{
			public TextView textView;
		}
	}
}
