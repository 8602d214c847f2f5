/*
 * Robolectric tests that drive the data layer through its public entry points and pin exact rows
 * from the bundled databases. The helpers work on files in the main database file's directory:
 * plant() copies a bundled file and adds a marker table with a chosen user_version, and state()
 * later reports whether that copy survived. Asynchronous repository calls go through load(), which
 * blocks on idleUntil until the DataListener fires. The tests cover the splash copy rules, the
 * paged home list, category tabs, index and keyword search, provider URIs, settings and history
 * across resetProcess, column flag masks, and null results when database files are missing.
 */
package com.kk.poem.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.kk.poem.AppTestCase;
import com.kk.poem.activity.CategoryActivity;
import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SplashActivity;
import com.kk.poem.common.AppUtils;
import com.kk.poem.data.db.IndexTable;
import com.kk.poem.data.db.MainDatabaseFile;
import com.kk.poem.data.db.PoemTable;
import com.kk.poem.data.model.AuthorData;
import com.kk.poem.data.model.PoemList;
import com.kk.poem.database.beijing.BeijingDatabaseFile;
import com.kk.poem.provider.HistoryStore;
import com.kk.poem.provider.PoemProvider;
import com.kk.poem.provider.PrefsHelper;
import com.kk.poem.wyw.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The data issue's jobs: bundled databases, home list, category tabs, search, provider, settings and history. */
public class DataJobsTest extends AppTestCase {

    /**
     * The name is appended with no separator, so getDbDir() must return a directory path that
     * already ends in one.
     */
    private static String path(String name) {
        return MainDatabaseFile.getInstance().getDbDir() + name;
    }

    /**
     * Opening without the create flag makes a missing file throw instead of producing an empty
     * database; callers must close the handle.
     */
    private static SQLiteDatabase open(String name) {
        return SQLiteDatabase.openDatabase(path(name), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** The bundled file with a marker table and the given user_version. */
    private void plant(String name, int version) throws Exception {
        // Copies first, then marks the copy, so any later copy over this file drops the marker
        // table; CREATE TABLE fails if called twice for one name in a test.
        copyAsset(name, path(name));
        SQLiteDatabase db = open(name);
        db.execSQL("CREATE TABLE marker (x)");
        db.setVersion(version);
        db.close();
    }

    /**
     * Gives user_version plus "+marker" when the planted table is still there, e.g. "5+marker" for
     * a kept file and "1" for one replaced by a fresh copy.
     */
    private static String state(String name) {
        SQLiteDatabase db = open(name);
        Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE name = 'marker'", null);
        c.moveToFirst();
        String state = db.getVersion() + (c.getInt(0) > 0 ? "+marker" : "");
        c.close();
        db.close();
        return state;
    }

    private static Object load(Consumer<DataCallbacks.DataListener> request) throws Exception {
        // The class object is a sentinel, not null, because the listener may deliver null (the
        // missing-file test expects it), and the wait must still end then.
        Object[] result = {DataJobsTest.class};
        request.accept((type, data) -> result[0] = data);
        idleUntil(() -> result[0] != DataJobsTest.class);
        return result[0];
    }

    @SuppressWarnings("unchecked")
    private List<PoemList.Item> page(String dynasty, String subject, String limit, String stage, long flags)
            throws Exception {
        // Only dynasty, subject, limit, stage and flags vary across this file; limit is an
        // "offset, count" string, so "10, 10" asks for rows 11 to 20.
        return (List<PoemList.Item>) load(l -> PoemRepository.getInstance(app).query(5, dynasty, "", "", "",
                subject, limit, stage, flags, l));
    }

    private static <T> String join(List<T> list, Function<T, Object> f) {
        // String.valueOf turns unfilled fields into "null", which the flag-mask assertions compare
        // against.
        return list.stream().map(t -> String.valueOf(f.apply(t))).collect(Collectors.joining(","));
    }

    @Test
    public void splashCopiesMissingOrOlderDatabasesAndKeepsEqualOrNewer() throws Exception {
        mountStorageWithPermissions();
        // Stores isFirst as false before the splash is built, so the splash runs with that flag
        // already cleared.
        app.getSharedPreferences("share", 0).edit().putBoolean("isFirst", false).commit();
        // Versions are chosen per rule: wyw.db and wyw_zhujie.db older than the bundled 1,
        // wyw_beijing.db newer, wyw_shangxi.db equal, and wyw_yiwen.db not planted at all.
        plant("wyw.db", 0);
        plant("wyw_beijing.db", 5);
        plant("wyw_shangxi.db", 1);
        plant("wyw_zhujie.db", 0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash must finish its copying before it starts the next screen, so the file states
        // are checked only after that start is seen.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Older or missing files come back as the bundled version 1 without the marker; equal or
        // newer files keep theirs.
        assertEquals("1", state("wyw.db"));
        assertEquals("5+marker", state("wyw_beijing.db"));
        assertEquals("1+marker", state("wyw_shangxi.db"));
        assertEquals("1", state("wyw_yiwen.db"));
        assertEquals("1", state("wyw_zhujie.db"));
    }

    @Test
    public void homeListPagesByTenUnderConditionAndStageWithStagesGrouped() throws Exception {
        installBundledDatabases();
        SQLiteDatabase db = open("wyw.db");
        // Moving poem 24 into the first stage shows the grouping: it lands after 5 and before 6,
        // so rows sort by stage group first and by id within it.
        db.execSQL("UPDATE poem SET stage = '小学', stage_order = 1 WHERE _id = 24");
        db.close();
        List<PoemList.Item> first = page("", "", "0, 10", "", 4391L);
        assertEquals("1,2,3,4,5,24,6,7,8,9", join(first, i -> i.id));
        assertEquals("小学,小学,小学,小学,小学,小学,初中,初中,初中,初中", join(first, i -> i.stage));
        PoemList.Item item = first.get(5);
        assertEquals("春夜宴从弟桃花园序 李白 唐", item.title + " " + item.author + " " + item.dynasty);
        assertNotNull(item.summary);
        assertEquals("10,11,12,13,14,15,16,17,18,19", join(page("", "", "10, 10", "", 4391L), i -> i.id));
        // With 24 moved onto page one, the 24 rows split 10, 10, 4, so the last page holds only 20
        // to 23.
        assertEquals("20,21,22,23", join(page("", "", "20, 10", "", 4391L), i -> i.id));
        // Dynasty and stage filters combine; only rows 12 and 18 satisfy both.
        assertEquals("12,18", join(page("先秦", "", "0, 10", "初中", 4391L), i -> i.id));
        assertEquals("9,10,11,12", join(page("", "八年级上册", "0, 10", "", 4391L), i -> i.id));
    }

    @Test
    public void eachCategoryTabListsItsRows() throws Exception {
        installBundledDatabases();
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_content);
        // The letter view's index is read through its private "letters" field by reflection.
        Field letters = activity.findViewById(R.id.letterView).getClass().getDeclaredField("letters");
        letters.setAccessible(true);
        // tabs, counts and firsts are parallel arrays: index i gives a tab, its expected row count
        // and its first row.
        int[] tabs = {R.id.radio_chaodai, R.id.radio_zuozhe, R.id.radio_leixing, R.id.radio_shiji, R.id.radio_jiaocai};
        int[] counts = {7, 20, 11, 4, 12};
        String[] firsts = {"先秦", "杜牧", "寓言", "先秦", "三年级上册"};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // Copied into a local because the lambda below needs an effectively final value.
            int count = counts[i];
            idleUntil(() -> list.getAdapter().getCount() == count);
            assertEquals(firsts[i], list.getAdapter().getItem(0));
            String[] index = (String[]) letters.get(activity.findViewById(R.id.letterView));
            if (tabs[i] == R.id.radio_zuozhe) {
                // Sorted because only the set of initials is pinned, not their order; 20 authors
                // share these 10 letters.
                Arrays.sort(index);
                assertEquals("[D, F, H, L, M, O, S, T, X, Z]", Arrays.toString(index));
            } else if (tabs[i] == R.id.radio_jiaocai) {
                // The textbook tab gets one index entry per row, 12 for 12, with newlines between
                // the characters of an entry.
                assertEquals(12, index.length);
                assertTrue(Arrays.asList(index).contains("必\n修\n上"));
            }
        }
    }

    @Test
    public void searchFindsByFirstCharacterIndexAndByKeywordWithScores() throws Exception {
        installBundledDatabases();
        MainDatabaseFile main = MainDatabaseFile.getInstance();
        // The pinyin id of the character keys the index row; the entry lists the ids of the 3
        // poems under it.
        IndexTable.Entry entry = main.getIndex(AppUtils.getPinyinId("说"), 3L);
        assertEquals(3, entry.count);
        assertArrayEquals(new int[] {8, 15, 21}, entry.poemIds);
        assertEquals("爱莲说,马说,师说", join(main.queryPoems(entry.poemIds, 8199L), p -> p.title));
        // A character with no index row gives null rather than an empty entry.
        assertNull(main.getIndex(AppUtils.getPinyinId("龘"), 3L));
        List<PoemTable.Poem> found = main.queryPoems("说", 12295L);
        // Title matches 21, 8, 15 come first in falling score, then poem 13 with a higher 95, so
        // title hits outrank score.
        assertEquals("21 师说 韩愈 91,8 爱莲说 周敦颐 88,15 马说 韩愈 81,13 桃花源记 陶渊明 95",
                join(found, p -> p.id + " " + p.title + " " + p.author + " " + p.score));
        assertNotNull(found.get(0).summary);
        // Here 21 and 15 by the matching author lead, and the rows after them are not in score
        // order: 80 comes before 86.
        assertEquals("21:91,15:81,1:80,23:86", join(main.queryPoems("韩", 12295L), p -> p.id + ":" + p.score));
        // No match gives an empty list, unlike a missing file, which gives null.
        assertTrue(main.queryPoems("不存在的词", 12295L).isEmpty());
    }

    @Test
    public void providerKeepsSettingDownloadAndHistoryRowsAndRefusesUnknownUri() {
        ContentResolver resolver = app.getContentResolver();
        // uris and columns are parallel; each URI is exercised on its own column.
        Uri[] uris = {PoemProvider.SETTING_URI, PoemProvider.DOWNLOAD_URI, PoemProvider.SEARCH_HISTORY_URI};
        String[] columns = {"name", "resource_name", "title"};
        for (int i = 0; i < uris.length; i++) {
            String where = columns[i] + " = ?";
            ContentValues values = new ContentValues();
            values.put(columns[i], "a");
            assertNotNull(resolver.insert(uris[i], values));
            values.put(columns[i], "b");
            // update and delete report matched rows, so the second delete of the same row returns
            // 0.
            assertEquals(1, resolver.update(uris[i], values, where, new String[] {"a"}));
            Cursor cursor = resolver.query(uris[i], new String[] {columns[i]}, where, new String[] {"b"}, null);
            assertEquals(1, cursor.getCount());
            cursor.close();
            assertEquals(1, resolver.delete(uris[i], where, new String[] {"b"}));
            assertEquals(0, resolver.delete(uris[i], where, new String[] {"b"}));
        }
        // A path under the same authority that the provider does not handle: query and insert give
        // null, update and delete touch 0 rows.
        Uri unknown = Uri.parse("content://com.kk.poem.wyw/poem");
        ContentValues values = new ContentValues();
        values.put("name", "a");
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.insert(unknown, values));
        assertEquals(0, resolver.update(unknown, values, null, null));
        assertEquals(0, resolver.delete(unknown, null, null));
    }

    @Test
    public void settingsSurviveRestartAndHistoryKeepsOneEntryAPoemNewestFirst() throws Exception {
        // Defaults before any write: font size 2, history on, auto download off, root at external
        // storage.
        assertEquals(2, PrefsHelper.getFontSize(app));
        assertTrue(PrefsHelper.isHistoryEnabled(app));
        assertFalse(PrefsHelper.isAutoDownload(app));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), PrefsHelper.getDownloadRoot(app));
        assertTrue(PrefsHelper.saveFontSize(app, 3));
        // Both saves succeed; the later value 1 is the one read back after the reset.
        assertTrue(PrefsHelper.saveFontSize(app, 1));
        PrefsHelper.saveHistoryEnabled(app, false);
        PrefsHelper.setAutoDownload(app, true);
        PrefsHelper.setDownloadRoot(app, "/mnt/sd1");
        HistoryStore.addHistory(app, 8, "爱莲说", "周敦颐");
        HistoryStore.addHistory(app, 15, "马说", "韩愈");
        // Adding poem 8 again moves it ahead of 15 instead of adding a second entry.
        HistoryStore.addHistory(app, 8, "爱莲说", "周敦颐");
        resetProcess();
        // PoemProvider is registered again under its authority after the reset, before anything
        // reads settings or history.
        Robolectric.setupContentProvider(PoemProvider.class, "com.kk.poem.wyw");
        assertEquals(1, PrefsHelper.getFontSize(app));
        assertFalse(PrefsHelper.isHistoryEnabled(app));
        assertTrue(PrefsHelper.isAutoDownload(app));
        assertEquals("/mnt/sd1", PrefsHelper.getDownloadRoot(app));
        assertEquals("8 爱莲说 周敦颐,15 马说 韩愈",
                join(HistoryStore.getHistory(app), e -> e.poemId + " " + e.title + " " + e.author));
    }

    @Test
    public void flagMasksSelectOnlyTheAskedColumns() throws Exception {
        installBundledDatabases();
        MainDatabaseFile main = MainDatabaseFile.getInstance();
        // With mask 2 only the title is filled; unselected strings stay null and numbers 0.
        PoemTable.Poem poem = main.queryPoems(new int[] {8}, 2L).get(0);
        assertEquals("爱莲说 null null 0 0", poem.title + " " + poem.author + " " + poem.content + " " + poem.id
                + " " + poem.score);
        poem = main.queryPoems(new int[] {8}, 65535L).get(0);
        assertEquals("8 周敦颐 宋 初中 88", poem.id + " " + poem.author + " " + poem.dynasty + " " + poem.stage
                + " " + poem.score);
        assertTrue(poem.content.length() > 0);
        IndexTable.Entry entry = main.getIndex(AppUtils.getPinyinId("说"), 1L);
        assertEquals(3, entry.count);
        // Mask 1 fills the count but leaves poemIds null, while mask 3 above also filled the ids.
        assertNull(entry.poemIds);
        @SuppressWarnings("unchecked")
        List<AuthorData.AuthorBean> authors = (List<AuthorData.AuthorBean>) load(
                l -> PoemRepository.getInstance(app).loadAuthorList(8, 2L, l));
        assertEquals("杜牧 null 0", authors.get(0).name + " " + authors.get(0).initial + " " + authors.get(0).id);
        PoemList.Item item = page("", "", "0, 10", "", 3L).get(0);
        // With mask 3 the home list fills id and title only; summary and stage stay null.
        assertEquals("1 守株待兔 null null", item.id + " " + item.title + " " + item.summary + " " + item.stage);
    }

    @Test
    public void missingDatabaseFilesGiveNullResults() throws Exception {
        MainDatabaseFile main = MainDatabaseFile.getInstance();
        BeijingDatabaseFile beijing = BeijingDatabaseFile.getInstance();
        // Before installBundledDatabases no file exists, so the version reads 0 and every query,
        // direct or through the repository, gives null.
        assertFalse(main.exists());
        assertEquals(0, main.getVersion());
        assertNull(main.getIndex(AppUtils.getPinyinId("说"), 3L));
        assertNull(main.queryPoems("说", 12295L));
        assertNull(main.queryPoems(new int[] {8}, 3L));
        assertNull(page("", "", "0, 10", "", 4391L));
        assertNull(beijing.getText(1));
        installBundledDatabases();
        assertEquals(1, beijing.getVersion());
        assertNotNull(beijing.getText(1));
        // An id with no row gives null even though the file exists.
        assertNull(beijing.getText(999));
        assertTrue(new File(path("wyw_beijing.db")).delete());
        // After the file is deleted, both results go back to their missing-file values, so
        // presence is checked on each call.
        assertNull(beijing.getText(1));
        assertEquals(0, beijing.getVersion());
    }
}
