/*
 * Drives the category, search, detail and settings screens under Robolectric and asserts on their
 * views, started intents, toasts, dialogs and broadcasts. Before every test, setUpData prepares
 * storage and installs the bundled databases, so every row count, title and poem id expected here
 * comes from that bundled data. Background loads are awaited with idleUntil, which polls a view
 * condition instead of waiting a fixed time. Several tests chain screens: the intent popped from
 * one activity's queue of started activities is passed to start to build the next screen, so the
 * extras the first screen writes are what the second screen reads.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kk.poem.AppTestCase;
import com.kk.poem.common.AppListConfig;
import com.kk.poem.common.Constants;
import com.kk.poem.common.ReadingHistory;
import com.kk.poem.database.beijing.BeijingDatabaseFile;
import com.kk.poem.provider.HistoryStore;
import com.kk.poem.provider.PrefsHelper;
import com.kk.poem.view.CommonDialog;
import com.kk.poem.view.LetterListView;
import com.kk.poem.view.WxAccountDialog;
import com.kk.poem.wyw.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Category, search, detail and settings screens, started with the bundled databases in place. */
public class ScreensTest extends AppTestCase {

    /**
     * Runs before each test: storage is mounted with permissions first, then the bundled databases
     * are installed.
     */
    @Before
    public void setUpData() throws Exception {
        mountStorageWithPermissions();
        installBundledDatabases();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so views are laid out
     * and first loads are queued by the time it returns.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Pops the next intent from the activity's queue of started activities, so two calls return
     * two successive starts, and null once none are left.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Takes either an activity, searched from its window's decor view, or a view such as a list
     * row; the found view must be a TextView or the cast fails.
     */
    private static String text(Object o, int id) {
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Treats a list with no adapter yet as empty, so idleUntil can poll it safely before the
     * screen has attached its adapter.
     */
    private static int rows(ListView l) {
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
    }

    /**
     * Returns the latest toast of the whole test, not one tied to a given click, so callers read
     * it right after the click that should raise it.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Selects the poem by the "_id" extra, the same key the other screens put on the
     * DetailActivity intents they start.
     */
    private Intent detail(int id) {
        return new Intent(app, DetailActivity.class).putExtra("_id", id);
    }

    // --- category

    @Test
    public void eachTabListsItsRowsWithLetterIndex() throws Exception {
        CategoryActivity a = start(CategoryActivity.class, null);
        ListView l = a.findViewById(R.id.list_content);
        LetterListView letters = a.findViewById(R.id.letterView);
        // LetterListView keeps its letters in a private field, so reflection is used to compare
        // the side index with the rows.
        Field f = LetterListView.class.getDeclaredField("letters");
        f.setAccessible(true);
        int[] tabs = {R.id.radio_chaodai, R.id.radio_zuozhe, R.id.radio_leixing, R.id.radio_shiji, R.id.radio_jiaocai};
        // Expected row counts and first rows for each tab, in the same order as tabs, taken from
        // the bundled category data.
        int[] counts = {7, 20, 11, 4, 12};
        String[] first = {"先秦", "杜牧", "寓言", "先秦", "三年级上册"};
        for (int i = 0; i < 5; i++) {
            click(a, tabs[i]);
            int n = counts[i];
            // n is copied on each pass because the lambda can only capture an effectively final
            // value.
            idleUntil(() -> rows(l) == n);
            assertEquals(first[i], l.getItemAtPosition(0));
            assertEquals(View.VISIBLE, letters.getVisibility());
            // Only the author tab's index is compared entry by entry.
            if (i == 1) {
                // The side index follows the list's order.
                assertEquals(Arrays.asList("D", "F", "H", "L", "M", "O", "S", "T", "X", "Z"),
                        Arrays.asList((String[]) f.get(letters)));
            }
        }
        // After the loop the textbook tab is selected, and its index holds the entry 三\n上 with a
        // line break, not only single letters as on the author tab.
        assertTrue(Arrays.asList((String[]) f.get(letters)).contains("三\n上"));
    }

    @Test
    public void choosingARowOpensHomeFilteredByIt() throws Exception {
        // An author in the incoming condition makes the screen open on the author tab, which is
        // checked on the radio group.
        Constants.SearchCondition c = new Constants.SearchCondition();
        c.author = "韩愈";
        CategoryActivity a = start(CategoryActivity.class, new Intent(app, CategoryActivity.class).putExtra("condition", c));
        assertEquals(R.id.radio_zuozhe, ((RadioGroup) a.findViewById(R.id.radiogroup_category)).getCheckedRadioButtonId());
        ListView l = a.findViewById(R.id.list_content);
        idleUntil(() -> rows(l) == 20);
        // Position 2 of the author list is 韩愈 (after 杜牧 at 0), so the started intent carries a
        // condition with that author.
        l.performItemClick(null, 2, 0);
        Intent i = next(a);
        assertEquals("韩愈", ((Constants.SearchCondition) i.getSerializableExtra("condition")).author);
        // The home list then holds three items: a header at position 0 and poem ids 15 and 21 at
        // positions 1 and 2.
        ListView poems = start(MainActivity.class, i).findViewById(R.id.poems_lsw);
        idleUntil(() -> poems.getCount() == 3);
        assertEquals(Arrays.asList(15, 21), Arrays.asList(poems.getItemAtPosition(1), poems.getItemAtPosition(2)));
    }

    // --- search

    private SearchActivity search() throws Exception {
        // The history list getting an adapter marks the end of the screen's first load, so tests
        // can type straight away.
        SearchActivity s = start(SearchActivity.class, null);
        ListView history = s.findViewById(R.id.list_history);
        idleUntil(() -> history.getAdapter() != null);
        return s;
    }

    /**
     * Sets the keyword and waits only for the suggestion list to become visible; a test that needs
     * a new row count must poll again, as typingShowsSuggestions does.
     */
    private static ListView type(SearchActivity s, String keyword) throws Exception {
        ((EditText) s.findViewById(R.id.edit_search_input)).setText(keyword);
        ListView r = s.findViewById(R.id.list_poem_relation);
        idleUntil(() -> r.getVisibility() == View.VISIBLE);
        return r;
    }

    /**
     * Clicks search and waits for the loading label to hide; the result list is returned even when
     * nothing matched, which callers check through the none label.
     */
    private static ListView find(SearchActivity s) throws Exception {
        click(s, R.id.button_do_search);
        View loading = s.findViewById(R.id.text_search_loading);
        idleUntil(() -> loading.getVisibility() == View.GONE);
        return s.findViewById(R.id.list_poem_result);
    }

    @Test
    public void emptyBoxShowsHistory() throws Exception {
        // Two entries are stored before the screen opens; the later one, 桃花源记, is row 0, so
        // history is listed newest first.
        HistoryStore.addHistory(app, 7, "陋室铭", "");
        HistoryStore.addHistory(app, 13, "桃花源记", "");
        SearchActivity s = search();
        ListView h = s.findViewById(R.id.list_history);
        assertEquals(2, rows(h));
        assertEquals("桃花源记", text(h.getAdapter().getView(0, null, h), R.id.text_title));
        assertEquals(View.VISIBLE, s.findViewById(R.id.text_history).getVisibility());
        type(s, "陶");
        // Any typed keyword hides the history frame.
        assertEquals(View.GONE, s.findViewById(R.id.frame_history).getVisibility());
        ((EditText) s.findViewById(R.id.edit_search_input)).setText("");
        // Clearing the box brings the history frame back with both rows, awaited with idleUntil.
        idleUntil(() -> s.findViewById(R.id.frame_history).getVisibility() == View.VISIBLE && rows(h) == 2);
    }

    @Test
    public void typingShowsSuggestions() throws Exception {
        SearchActivity s = search();
        ListView r = type(s, "陶");
        // 陶 matches two poems; 陶渊 narrows them to one, 桃花源记 by 陶渊明, whose author text includes the
        // 作者： label.
        assertEquals(2, rows(r));
        ((EditText) s.findViewById(R.id.edit_search_input)).setText("陶渊");
        idleUntil(() -> rows(r) == 1);
        View row = r.getAdapter().getView(0, null, r);
        assertEquals("桃花源记作者：陶渊明", text(row, R.id.text_title) + text(row, R.id.text_author));
    }

    @Test
    public void searchShowsHighlightedResultsOrNone() throws Exception {
        SearchActivity s = search();
        type(s, "桃花");
        ListView res = find(s);
        assertEquals(2, rows(res));
        // The title is a Spanned carrying a ForegroundColorSpan, and the span's start and end must
        // cover exactly 桃花 within 桃花源记.
        TextView title = res.getAdapter().getView(0, null, res).findViewById(R.id.item_mingcheng);
        Spanned t = (Spanned) title.getText();
        ForegroundColorSpan span = t.getSpans(0, t.length(), ForegroundColorSpan.class)[0];
        assertEquals("桃花源记", t.toString());
        assertEquals("桃花", t.subSequence(t.getSpanStart(span), t.getSpanEnd(span)).toString());
        // Index hits (19, 6) and a content hit (7) are ordered by the poems' own scores.
        type(s, "诸葛");
        ListAdapter found = find(s).getAdapter();
        // getItemId returns poem ids as longs, hence 19L, 7L and 6L.
        assertEquals(Arrays.asList(19L, 7L, 6L), Arrays.asList(found.getItemId(0), found.getItemId(1), found.getItemId(2)));
        // A keyword with no match shows the none label and hides res, the same result list view
        // captured before.
        type(s, "无此文章");
        find(s);
        assertEquals(View.VISIBLE, s.findViewById(R.id.text_search_none).getVisibility());
        assertEquals(View.GONE, res.getVisibility());
    }

    @Test
    public void emptyKeywordOnlyShowsHint() throws Exception {
        SearchActivity s = search();
        click(s, R.id.button_do_search);
        // An empty keyword only toasts the search hint: the loading label stays hidden and history
        // stays visible.
        assertEquals(s.getString(R.string.search_hint_text), toast());
        assertEquals(View.GONE, s.findViewById(R.id.text_search_loading).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.frame_history).getVisibility());
    }

    @Test
    public void hotAuthorButtonsSearch() throws Exception {
        SearchActivity s = search();
        ListView res = s.findViewById(R.id.list_poem_result);
        View loading = s.findViewById(R.id.text_search_loading);
        // Expected result counts for button_author_0 to button_author_8, in order; 0 means that
        // author has no poem in the bundled data.
        int[] found = {1, 2, 0, 0, 0, 0, 0, 0, 1};
        for (int i = 0; i < 9; i++) {
            // Each button is looked up by a resource name built from the loop index.
            TextView b = s.findViewById(s.getResources().getIdentifier("button_author_" + i, "id", s.getPackageName()));
            b.performClick();
            // The loading label is shown on the click itself, before the search ends.
            assertEquals(View.VISIBLE, loading.getVisibility());
            idleUntil(() -> loading.getVisibility() == View.GONE);
            // The button's text is the failure message, naming the author whose count was wrong.
            assertEquals(b.getText().toString(), found[i], rows(res));
            if (found[i] > 0) {
                // Only non-empty results are checked: the first row's author text must contain the
                // button label.
                assertTrue(text(res.getAdapter().getView(0, null, res), R.id.item_zuozhe).contains(b.getText()));
            }
        }
    }

    @Test
    public void rowOpensDetailAndIsRecordedWhenHistoryIsOn() throws Exception {
        SearchActivity s = search();
        ListView r = type(s, "陶");
        // Row 1 of the 陶 suggestions is poem 13; the click starts the detail screen with _id 13
        // and sets DetailActivity.poemIds to the suggested ids 10 and 13.
        r.performItemClick(null, 1, 0);
        assertEquals(13, next(s).getIntExtra("_id", 0));
        assertEquals(Arrays.asList(10, 13), Arrays.asList(DetailActivity.poemIds.toArray()));
        // History is on by default, so the opened poem becomes the first history entry.
        assertEquals(13, HistoryStore.getHistory(app).get(0).poemId);
        // With history off, opening row 0 (poem 10) still starts the detail screen but adds no
        // entry, so the size stays 1.
        PrefsHelper.saveHistoryEnabled(app, false);
        r.performItemClick(null, 0, 0);
        assertEquals(10, next(s).getIntExtra("_id", 0));
        assertEquals(1, HistoryStore.getHistory(app).size());
    }

    // --- detail

    @Test
    public void detailShowsPoemInChosenFontSizeWithItsTexts() {
        // Stored font size 3 makes the content use the text_size_big dimension, compared with a
        // 0.01 float tolerance.
        PrefsHelper.saveFontSize(app, 3);
        DetailActivity d = start(DetailActivity.class, detail(13));
        assertEquals("桃花源记〔晋〕陶渊明", text(d, R.id.detail_poem_title) + text(d, R.id.detail_poem_author));
        TextView content = d.findViewById(R.id.detail_poem_content);
        assertTrue(content.getText().toString().startsWith("晋太元中"));
        assertEquals(d.getResources().getDimension(R.dimen.text_size_big), content.getTextSize(), 0.01);
        int[] layouts = {R.id.detail_beijing_layout, R.id.detail_zhujie_layout, R.id.detail_yiwen_layout, R.id.detail_shangxi_layout};
        // For poem 13, detail_yiwen_layout is the only one of the four section layouts that is
        // hidden.
        int[] shown = {View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 4; i++) {
            assertEquals(shown[i], d.findViewById(layouts[i]).getVisibility());
        }
        // The shown detail_beijing_text must equal what BeijingDatabaseFile returns for the same
        // id.
        assertEquals(BeijingDatabaseFile.getInstance().getText(13), text(d, R.id.detail_beijing_text));
    }

    @Test
    public void previousAndNextFollowTheListsIds() throws Exception {
        Constants.SearchCondition c = new Constants.SearchCondition();
        c.dynasty = "唐";
        MainActivity m = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("condition", c));
        ListView l = m.findViewById(R.id.poems_lsw);
        // The 唐 condition gives seven items: one header and six poems.
        idleUntil(() -> l.getCount() == 7);
        // Position 2 is the second poem, 小石潭记; prev and next then step through the list's ids
        // carried to the detail screen.
        l.performItemClick(null, 2, 0);
        DetailActivity d = start(DetailActivity.class, next(m));
        assertEquals("小石潭记", text(d, R.id.detail_poem_title));
        View prev = d.findViewById(R.id.detail_prev_button);
        prev.performClick();
        assertEquals("陋室铭", text(d, R.id.detail_poem_title));
        // At the first id, 陋室铭, the prev button is disabled.
        assertFalse(prev.isEnabled());
        click(d, R.id.detail_next_button);
        // Two steps forward from 陋室铭 reach the third id, 马说.
        click(d, R.id.detail_next_button);
        assertEquals("马说", text(d, R.id.detail_poem_title));
    }

    @Test
    public void detailBecomesLastPoemRead() throws Exception {
        // Just opening poem 8 records it as the last read; ReadingHistory holds the title in its
        // url field.
        start(DetailActivity.class, detail(8));
        assertEquals("爱莲说", ReadingHistory.load(app).url);
        ListView l = start(MainActivity.class, null).findViewById(R.id.poems_lsw);
        idleUntil(() -> l.getCount() > 1);
        // Item 0 of the home adapter is the header built from that record.
        assertEquals("爱莲说", text(l.getAdapter().getView(0, null, l), R.id.poem_name_tv));
    }

    // --- settings

    private SettingActivity settings() {
        return start(SettingActivity.class, null);
    }

    @Test
    public void fontSizeIsStoredWithToast() {
        SettingActivity s = settings();
        // Medium is checked when no font size has been stored.
        assertTrue(((RadioButton) s.findViewById(R.id.fontsize_radiobutton_medium_id)).isChecked());
        click(s, R.id.fontsize_radiobutton_small_id);
        assertEquals(s.getString(R.string.fontsize_change_small), toast());
        // Small is stored as 1, as big was stored as 3 in the detail test above.
        assertEquals(1, PrefsHelper.getFontSize(app));
        click(s, R.id.fontsize_radiobutton_big_id);
        assertEquals(s.getString(R.string.fontsize_change_big), toast());
        // A freshly built settings screen checks big, showing the choice was stored, not just kept
        // in the old screen.
        assertTrue(((RadioButton) settings().findViewById(R.id.fontsize_radiobutton_big_id)).isChecked());
    }

    @Test
    public void historyToggleIsStored() {
        ToggleButton t = settings().findViewById(R.id.setting_record_history_togglebutton_id);
        // History recording starts on; one click stores false, and a new screen shows the toggle
        // off.
        assertTrue(t.isChecked());
        t.performClick();
        assertFalse(PrefsHelper.isHistoryEnabled(app));
        assertFalse(((ToggleButton) settings().findViewById(R.id.setting_record_history_togglebutton_id)).isChecked());
    }

    @Test
    public void downloadRowOpensDownloadPage() {
        SettingActivity s = settings();
        click(s, R.id.setting_functionpackagedownload_button_id);
        assertEquals(DownloadActivity.class.getName(), next(s).getComponent().getClassName());
    }

    @Test
    public void wxRowsShowAccountDialog() {
        SettingActivity s = settings();
        // The wx and feedback rows both open a WxAccountDialog, which its close button dismisses.
        for (int id : new int[]{R.id.setting_wx_button_id, R.id.setting_feedback_button_id}) {
            click(s, id);
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d instanceof WxAccountDialog && d.isShowing());
            d.findViewById(R.id.wx_close_button).performClick();
            assertFalse(d.isShowing());
        }
    }

    /**
     * Registers activity pkg.Main with the given filter in Robolectric's package manager, so
     * intents matching the filter resolve to it.
     */
    private ComponentName installApp(String pkg, IntentFilter filter) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(cn);
        pm.addIntentFilterForActivity(cn, filter);
        return cn;
    }

    @Test
    public void siblingAppRowsLaunchOrDownload() throws Exception {
        // A file in the folder returned by startServer, followed by a config request, makes the
        // sibling app rows visible.
        new File(startServer(), "a.apk").createNewFile();
        AppListConfig.request(app);
        SettingActivity s = settings();
        assertEquals(View.VISIBLE, s.findViewById(R.id.setting_kkdict_button_id).getVisibility());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName dict = installApp("com.kk.dict", launcher);
        // With a launcher activity installed for com.kk.dict, the row starts that activity instead
        // of downloading.
        click(s, R.id.setting_kkdict_button_id);
        assertEquals(dict, next(s).getComponent());

        // The test reads this same list again after later clicks to find the new broadcasts.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // On Wi-Fi a missing app downloads at once: a start toast, then a download broadcast whose
        // https URL names the resource.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        click(s, R.id.setting_kkpoem_button_id);
        assertEquals(s.getString(R.string.download_start), toast());
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.kk.poem.wyw.action_broadcast_download_file", last.getAction());
        assertTrue(last.getStringExtra("param_download_url").contains("resource=kkpoemsign"));
        assertTrue(last.getStringExtra("param_download_url").startsWith("https://"));

        // On mobile data a CommonDialog asks first and nothing is sent until its positive button,
        // which sends the kkyuwen download and closes the dialog.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        int before = sent.size();
        click(s, R.id.setting_kkyuwen_button_id);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof CommonDialog && d.isShowing());
        assertEquals(before, sent.size());
        d.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(sent.get(before).getStringExtra("param_download_url").contains("resource=kkyuwen"));
        assertFalse(d.isShowing());

        // With setNetwork(-1) only the no-network toast shows, and the broadcast count stays at
        // before plus the one confirmed send.
        setNetwork(-1);
        click(s, R.id.setting_kkpoem_button_id);
        assertEquals(s.getString(R.string.without_network_to_download), toast());
        assertEquals(before + 1, sent.size());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        SettingActivity s = settings();
        click(s, R.id.setting_about_button_id);
        AboutActivity a = start(AboutActivity.class, next(s));
        assertEquals(a.getString(R.string.app_name), text(a, R.id.about_app_name));
        // The version line is the 版本： label followed by the version name.
        assertEquals("版本：1.0", text(a, R.id.about_version));
    }

    @Test
    public void rateButtonOpensMarketOrToasts() throws Exception {
        SettingActivity s = settings();
        // With nothing able to handle market: links, the click only toasts and starts no activity.
        click(s, R.id.setting_guli_button_id);
        assertEquals(s.getString(R.string.no_market), toast());
        assertNull(next(s));
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        installApp("com.market", market);
        click(s, R.id.setting_guli_button_id);
        assertEquals("market://details?id=" + app.getPackageName(), next(s).getDataString());
    }
}
