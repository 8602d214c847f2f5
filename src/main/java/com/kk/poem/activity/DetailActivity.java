/*
 * Shows one poem with its beijing, zhujie, yiwen and shangxi sections and lets the reader step to
 * the previous or next poem. onCreate copies the static poemIds set into a list and shows the poem
 * named by the intent's _id extra. showPoem loads the poem from the main database and fills each
 * section from its own database, hiding sections that have no text. It then saves the poem to the
 * reading history and recomputes the neighbour indexes the prev and next buttons use.
 * findNeighbour skips ids that have no poem, so prev and next only go to ids that load.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kk.poem.common.Constants;
import com.kk.poem.common.FontApplier;
import com.kk.poem.common.ReadingHistory;
import com.kk.poem.data.db.MainDatabaseFile;
import com.kk.poem.data.db.PoemTable;
import com.kk.poem.database.beijing.BeijingDatabaseFile;
import com.kk.poem.database.shangxi.ShangxiDatabaseFile;
import com.kk.poem.database.yiwen.YiwenDatabaseFile;
import com.kk.poem.database.zhujie.ZhujieDatabaseFile;
import com.kk.poem.provider.PrefsHelper;
import com.kk.poem.report.Analytics;
import com.kk.poem.report.StatKeys;
import com.kk.poem.wyw.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One poem with its texts. Previous and next walk through poemIds, the ids the opening screen
 * handed over, in their order.
 */
public class DetailActivity extends Activity implements View.OnClickListener {
    /**
     * Set by the list or search screen before it starts this one.
     */
    public static Set<Integer> poemIds;

    private Button backButton;
    private TextView titleBarText;
    private ScrollView scrollView;
    private TextView titleText;
    private TextView authorText;
    private TextView contentText;

    private View beijingLayout;
    private TextView beijingLabel;
    private TextView beijingText;
    private View zhujieLayout;
    private TextView zhujieLabel;
    private TextView zhujieText;
    private View yiwenLayout;
    private TextView yiwenLabel;
    private TextView yiwenText;
    private View shangxiLayout;
    private TextView shangxiLabel;
    private TextView shangxiText;

    private Button prevButton;
    private Button nextButton;

    /**
     * Copy of poemIds taken in onCreate, in the set's iteration order. prevIndex and nextIndex are
     * positions in this list, and -1 means there is no neighbour in that direction.
     */
    private List<Integer> ids;
    private int prevIndex = -1;
    private int nextIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_main);

        initViews();

        ids = new ArrayList<Integer>();
        // A null poemIds leaves ids empty, so every id misses in indexOf and both buttons stay
        // disabled.
        if (poemIds != null) {
            ids.addAll(poemIds);
        }
        // A missing extra gives -1; if -1 is not in ids, both buttons end up disabled.
        showPoem(getIntent().getIntExtra("_id", -1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onActivityResume(this);
        Analytics.trackEvent(this, StatKeys.DETAIL_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onActivityPause(this);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            this.finish();
        } else if (view.equals(prevButton)) {
            // prevIndex was set by the last showPoem call; -1 means there is no earlier poem to
            // show.
            if (prevIndex >= 0) {
                showPoem(ids.get(prevIndex));
            }
        } else if (view.equals(nextButton)) {
            if (nextIndex >= 0) {
                showPoem(ids.get(nextIndex));
            }
        }
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.detail_back_button);
        titleBarText = (TextView) findViewById(R.id.detail_title_bar_text);
        scrollView = (ScrollView) findViewById(R.id.detail_scroll);
        titleText = (TextView) findViewById(R.id.detail_poem_title);
        authorText = (TextView) findViewById(R.id.detail_poem_author);
        contentText = (TextView) findViewById(R.id.detail_poem_content);

        beijingLayout = findViewById(R.id.detail_beijing_layout);
        beijingLabel = (TextView) findViewById(R.id.detail_beijing_label);
        beijingText = (TextView) findViewById(R.id.detail_beijing_text);
        zhujieLayout = findViewById(R.id.detail_zhujie_layout);
        zhujieLabel = (TextView) findViewById(R.id.detail_zhujie_label);
        zhujieText = (TextView) findViewById(R.id.detail_zhujie_text);
        yiwenLayout = findViewById(R.id.detail_yiwen_layout);
        yiwenLabel = (TextView) findViewById(R.id.detail_yiwen_label);
        yiwenText = (TextView) findViewById(R.id.detail_yiwen_text);
        shangxiLayout = findViewById(R.id.detail_shangxi_layout);
        shangxiLabel = (TextView) findViewById(R.id.detail_shangxi_label);
        shangxiText = (TextView) findViewById(R.id.detail_shangxi_text);

        prevButton = (Button) findViewById(R.id.detail_prev_button);
        nextButton = (Button) findViewById(R.id.detail_next_button);

        // The font is applied once here to every text view and button, labels included; showPoem
        // later changes only text, size and visibility.
        FontApplier.applyFont(this, backButton, titleBarText, titleText, authorText, contentText,
                beijingLabel, beijingText, zhujieLabel, zhujieText,
                yiwenLabel, yiwenText, shangxiLabel, shangxiText,
                prevButton, nextButton);

        backButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Shows the poem, records it as the last poem read and finds its neighbours in ids.
     */
    private void showPoem(int id) {
        // When no poem loads, the texts of the poem shown before stay on screen. The neighbour
        // indexes below are still recomputed for this id.
        PoemTable.Poem poem = loadPoem(id);
        if (poem != null) {
            titleText.setText(poem.title);
            authorText.setText(String.format(getString(R.string.view_detail_author_format), poem.dynasty, poem.author));
            contentText.setText(poem.content);

            // Font-size mode from the prefs: 1 is small, 3 is big, and any other value falls back
            // to mid. It is read every time a poem is shown, not once per screen.
            int mode = PrefsHelper.getFontSize(this);
            switch (mode) {
            case 1:
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
                break;
            case 3:
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_big));
                break;
            default:
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_mid));
                break;
            }

            // Each section reads its text from its own database by poem id. A null text hides the
            // whole section, so an earlier poem's text cannot linger in it.
            showSection(beijingLayout, beijingText, BeijingDatabaseFile.getInstance().getText(id));
            showSection(zhujieLayout, zhujieText, ZhujieDatabaseFile.getInstance().getText(id));
            showSection(yiwenLayout, yiwenText, YiwenDatabaseFile.getInstance().getText(id));
            showSection(shangxiLayout, shangxiText, ShangxiDatabaseFile.getInstance().getText(id));

            // The reading-history entry reuses DownloadInfo: id, then title in url, author in
            // savePath, content in md5, and the time read in milliseconds in totalSize.
            Constants.DownloadInfo info = new Constants.DownloadInfo();
            info.id = poem.id;
            info.url = poem.title;
            info.savePath = poem.author;
            info.md5 = poem.content;
            info.totalSize = System.currentTimeMillis();
            ReadingHistory.save(this, info);

            // Back to the top, because a ScrollView otherwise keeps the previous poem's scroll
            // offset.
            scrollView.scrollTo(0, 0);
        }

        // Example: with ids [5, 8, 9] and id 8, index is 1. If 5 and 9 both load, prevIndex
        // becomes 0 and nextIndex 2. An id not in ids disables both buttons.
        int index = ids.indexOf(id);
        prevIndex = index < 0 ? -1 : findNeighbour(index, -1);
        nextIndex = index < 0 ? -1 : findNeighbour(index, 1);
        prevButton.setEnabled(prevIndex >= 0);
        nextButton.setEnabled(nextIndex >= 0);
    }

    /**
     * The nearest index in the given direction whose id has a poem, or -1 at the end of ids.
     */
    private int findNeighbour(int index, int step) {
        // Walks outward from index one position at a time and loads each candidate, so a run of
        // ids without poems costs one query per id. With step -1 it stops after position 0; with
        // step 1 it stops after the last element.
        for (int i = index + step; i >= 0 && i < ids.size(); i += step) {
            if (loadPoem(ids.get(i)) != null) {
                return i;
            }
        }
        return -1;
    }

    private PoemTable.Poem loadPoem(int id) {
        List<PoemTable.Poem> poems = MainDatabaseFile.getInstance().queryPoems(new int[]{id}, 65535L);
        // A null or empty result both mean there is no poem for this id.
        if (poems == null || poems.isEmpty()) {
            return null;
        }
        return poems.get(0);
    }

    /**
     * Only null hides the section; an empty string still shows it with an empty text.
     */
    private void showSection(View layout, TextView textView, String text) {
        if (text == null) {
            layout.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            layout.setVisibility(View.VISIBLE);
        }
    }
}
