/*
 * Tests the launch path from SplashActivity to MainActivity, and the behaviour of the home list.
 * Splash tests vary storage state, granted permissions and the isFirst preference, then check
 * which view the splash puts in content_view and which intent it starts. Home tests go through
 * home(), which prepares storage and databases, builds MainActivity and keeps its controller in
 * home and its list in list, so later lifecycle calls, newIntent and ids() all reach the same
 * screen. ids() reads only the rows after the headers, so assertions compare poem ids alone.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.poem.AppTestCase;
import com.kk.poem.common.ConditionStore;
import com.kk.poem.common.Constants;
import com.kk.poem.common.ReadingHistory;
import com.kk.poem.data.db.MainDatabaseFile;
import com.kk.poem.view.SplashGuildView;
import com.kk.poem.view.SplashView;
import com.kk.poem.wyw.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's start from SplashActivity, and the home screen (MainActivity with its PoemListFragment). */
public class StartAndHomeTest extends AppTestCase {
    /**
     * Both permissions are granted or denied together, and each result array has one entry per
     * permission.
     */
    private static final String[] PERMS = {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};
    /**
     * Set by home() or directly by a test; ids() reads it, so it must be assigned first.
     */
    private ListView list;
    /**
     * Kept so a test can run later lifecycle steps, newIntent or destroy on the very activity
     * home() built.
     */
    private ActivityController<MainActivity> home;

    private SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * content_view holds either the guide or the splash view as its first child; getChildAt gives
     * null while it has none.
     */
    private static View shown(Activity s) {
        return ((ViewGroup) s.findViewById(R.id.content_view)).getChildAt(0);
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void isHome(Intent i) {
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    }

    private MainActivity home(Constants.SearchCondition c) throws Exception {
        mountStorageWithPermissions();
        installBundledDatabases();
        Intent i = c == null ? null : new Intent(app, MainActivity.class).putExtra("condition", c);
        home = Robolectric.buildActivity(MainActivity.class, i).setup();
        MainActivity m = home.get();
        list = m.findViewById(R.id.poems_lsw);
        // Waits until at least one data row follows the headers, which means the first page has
        // loaded.
        idleUntil(() -> list.getCount() > list.getHeaderViewsCount());
        return m;
    }

    private List<Object> ids() {
        List<Object> ids = new ArrayList<>();
        // Starting past the headers means a list with only headers gives an empty result.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            ids.add(list.getItemAtPosition(i));
        }
        return ids;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Constants.SearchCondition tang() {
        Constants.SearchCondition c = new Constants.SearchCondition();
        c.dynasty = "唐";
        return c;
    }

    @Test
    public void asksStoragePermissionAndSetsUpOnceGranted() throws Exception {
        // Storage is mounted but no permission is granted yet, so the splash requests them and
        // shows no view.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity s = splash();
        ShadowActivity.PermissionsRequest r = shadowOf(s).getLastRequestedPermission();
        assertTrue(Arrays.asList(r.requestedPermissions).contains(WRITE_EXTERNAL_STORAGE));
        assertNull(shown(s));
        shadowOf(app).grantPermissions(PERMS);
        // 0 is PERMISSION_GRANTED; delivering it lets setup go on until the enter button is
        // enabled.
        s.onRequestPermissionsResult(r.requestCode, PERMS, new int[]{0, 0});
        View enter = s.findViewById(R.id.guild_enter_button);
        idleUntil(enter::isEnabled);
        enter.performClick();
        isHome(next(s));
    }

    @Test
    public void firstLaunchShowsGuideLaterLaunchesSplash() throws Exception {
        mountStorageWithPermissions();
        SplashActivity first = splash();
        assertTrue(shown(first) instanceof SplashGuildView);
        // Back on the guide does not finish the activity.
        first.onBackPressed();
        assertFalse(first.isFinishing());
        // The second splash is built only after the first launch's setup has enabled the enter
        // button.
        idleUntil(first.findViewById(R.id.guild_enter_button)::isEnabled);
        SplashActivity later = splash();
        assertTrue(shown(later) instanceof SplashView);
        // The later splash finishes itself once its work runs, with no click.
        idleUntil(later::isFinishing);
    }

    @Test
    public void splashWithoutAdOpensHomeOnceDatabasesAreInPlace() throws Exception {
        mountStorageWithPermissions();
        // isFirst false in the share preferences makes the splash skip the guide, as on a later
        // launch.
        app.getSharedPreferences("share", 0).edit().putBoolean("isFirst", false).commit();
        SplashActivity s;
        // the asset lock holds the database copy back while the ad stand-in answers "no ad"
        synchronized (app.getAssets()) {
            s = splash();
            View updating = s.findViewById(R.id.splash_updating);
            // While the copy is held back the updating label shows and no activity has been
            // started.
            idleUntil(() -> updating.getVisibility() == View.VISIBLE);
            assertNull(next(s));
        }
        Intent[] started = new Intent[1];
        // next() pops the intent, so it is kept in an array cell, which the lambda may write to
        // although it cannot assign a local.
        idleUntil(() -> (started[0] = next(s)) != null);
        isHome(started[0]);
        assertTrue(MainDatabaseFile.getInstance().exists());
        assertTrue(s.isFinishing());
    }

    @Test
    public void storageDeniedShowsToastAndCloses() {
        SplashActivity s = splash();
        // -1 is PERMISSION_DENIED; the splash then toasts, finishes and opens the application
        // details settings screen.
        s.onRequestPermissionsResult(shadowOf(s).getLastRequestedPermission().requestCode, PERMS, new int[]{-1, -1});
        assertEquals(s.getString(R.string.rationale_permissions_storage_deny), ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(s).getAction());
    }

    @Test
    public void noStorageShowsFailurePromptAndBackExits() {
        shadowOf(app).grantPermissions(PERMS);
        // Storage removed while permissions are granted leaves the guide showing the
        // sdcard-not-found reason with enter disabled.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SplashActivity s = splash();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getString(R.string.splash_sdcard_notfound), text(shown(s), R.id.guild_failed_reason));
        assertEquals(View.VISIBLE, s.findViewById(R.id.guild_failed_reason).getVisibility());
        assertFalse(s.findViewById(R.id.guild_enter_button).isEnabled());
        // Back is sent as a key down and up through dispatchKeyEvent, and here it finishes the
        // activity.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(s.isFinishing());
    }

    @Test
    public void listShowsStoredCondition() throws Exception {
        // With no intent, MainActivity uses the stored condition.
        ConditionStore.saveCondition(app, tang());
        home(null);
        assertEquals(Arrays.asList(7, 14, 15, 21, 23, 24), ids());
        // Adapter position 1 is the first poem, 7; its name, author and stage texts are read
        // together.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("陋室铭[唐] 刘禹锡初中", text(row, R.id.item_mingcheng) + text(row, R.id.item_zuozhe)
                + text(row, R.id.item_jieduan));
        // Position 0 is the header, whose read_layout is hidden while nothing has been read.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.read_layout).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsMoreRows() throws Exception {
        home(null);
        // With no condition the first page has ten poems.
        assertEquals(10, ids().size());
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The scroll listener is private in AbsListView, so it is fetched by reflection and told
        // the scroll went idle at the end, which loads the next page.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(() -> ids().size() == 20);
        // Element 10, the first row of the second page, is poem 11.
        assertEquals(11, ids().get(10));
    }

    @Test
    public void stagePickerFiltersAndIsStored() throws Exception {
        MainActivity m = home(null);
        m.findViewById(R.id.jieduan_spi).performClick();
        ListView picker = ShadowDialog.getLatestDialog().findViewById(R.id.picker_list);
        // Picker row 3 is 高中: the list drops to its headers at once, then fills with the five
        // matching poems.
        picker.performItemClick(null, 3, 0);
        assertEquals(list.getHeaderViewsCount(), list.getCount());
        idleUntil(() -> ids().equals(Arrays.asList(20, 21, 22, 23, 24)));
        assertEquals("高中", text(list.getRootView(), R.id.jieduan_tv));
        // The picked stage is saved into the stored condition.
        assertEquals("高中", ConditionStore.loadCondition(app).stage);
        m.findViewById(R.id.jieduan_spi).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.picker_list)).performItemClick(null, 0, 0);
        // Picker row 0 stores an empty stage and the ten-row first page returns.
        idleUntil(() -> ids().size() == 10);
        assertEquals("", ConditionStore.loadCondition(app).stage);
    }

    @Test
    public void conditionHintShowsDynastyAndAuthor() throws Exception {
        Constants.SearchCondition c = tang();
        c.author = "韩愈";
        MainActivity m = home(c);
        TextView hint = m.findViewById(R.id.toast_text);
        // The hint joins dynasty and author with a slash.
        assertEquals("唐/韩愈", hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(Arrays.asList(15, 21), ids());
        // Five seconds of looper time let the hint's delayed hide run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void randomResetsCondition() throws Exception {
        MainActivity m = home(tang());
        m.findViewById(R.id.random_text).performClick();
        Intent i = next(m);
        isHome(i);
        Constants.SearchCondition c = (Constants.SearchCondition) i.getSerializableExtra("condition");
        // Joining all six fields checks each is empty; a null field would appear as "null" in the
        // joined string.
        assertEquals("", c.dynasty + c.author + c.category + c.series + c.subject + c.stage);
        assertTrue(m.isFinishing());
    }

    @Test
    public void headerShowsLastReadPoemAndOpensIt() throws Exception {
        // The record reuses DownloadInfo: id is the poem id, url the title, savePath the author
        // and md5 the text.
        Constants.DownloadInfo d = new Constants.DownloadInfo();
        d.id = 13;
        d.url = "桃花源记";
        d.savePath = "陶渊明";
        d.md5 = "晋太元中";
        ReadingHistory.save(app, d);
        MainActivity m = home(null);
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("桃花源记作者：陶渊明", text(header, R.id.poem_name_tv) + text(header, R.id.poem_author_tv));
        assertEquals(View.VISIBLE, header.findViewById(R.id.read_layout).getVisibility());
        // Clicking the header opens poem 13, and DetailActivity.poemIds then starts with it.
        list.performItemClick(header, 0, 0);
        assertEquals(13, next(m).getIntExtra("_id", 0));
        assertEquals(13, (int) DetailActivity.poemIds.iterator().next());

        // back from the poem (DetailActivity wrote it down), the header shows it
        d.id = 7;
        d.url = "陋室铭";
        ReadingHistory.save(app, d);
        // Cycling the same activity through restart makes it read the record again, and it still
        // has exactly one header.
        home.pause().stop().restart().start().resume();
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("陋室铭", text(list.getAdapter().getView(0, null, list), R.id.poem_name_tv));
    }

    @Test
    public void emptyResultsInASecondHomeScreen() throws Exception {
        home(null);
        Constants.SearchCondition none = new Constants.SearchCondition();
        none.dynasty = "清";
        // A second home screen with 清, which matches no poem, shows emptyView and keeps one
        // header.
        MainActivity second = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("condition", none)).setup().get();
        ListView l = second.findViewById(R.id.poems_lsw);
        idleUntil(() -> second.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(1, l.getHeaderViewsCount());
        // the first screen, showing poems, gets no rows for its new condition
        home.newIntent(new Intent(app, MainActivity.class).putExtra("condition", none));
        // The first screen also shows emptyView, and its list keeps only its header.
        idleUntil(() -> home.get().findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(list.getHeaderViewsCount(), list.getCount());
    }

    @Test
    public void stagePickedWithNoListLoaded() {
        // Databases are not installed here, so no page loads, and picking a stage must still leave
        // no data rows.
        mountStorageWithPermissions();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = m.findViewById(R.id.poems_lsw);
        shadowOf(Looper.getMainLooper()).idle();
        m.findViewById(R.id.jieduan_spi).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.picker_list)).performItemClick(null, 1, 0);
        assertEquals(0, ids().size());
    }

    @Test
    public void oneBannerAtATime() throws Exception {
        home(null);
        // After 200 ms of looper time and the activity's destroy, two AdBanner log lines starting
        // with destroy are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        home.destroy();
        long destroyed = ShadowLog.getLogsForTag("AdBanner").stream().filter(l -> l.msg.startsWith("destroy")).count();
        assertEquals(2, destroyed);
    }

    @Test
    public void promotedAppComesOverHttps() throws Exception {
        MainActivity m = home(null);
        setNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        m.findViewById(R.id.score_app).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // On Wi-Fi the score_app click sends a download broadcast whose URL must start with https.
        assertTrue(sent.get(sent.size() - 1).getStringExtra("param_download_url").startsWith("https://"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity m = home(null);
        m.onBackPressed();
        // The first back press only toasts.
        assertEquals(m.getString(R.string.exitApp), ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        Field last = MainActivity.class.getDeclaredField("lastBackPressTime");
        last.setAccessible(true);
        // Setting lastBackPressTime 2100 ms back puts it outside the two-second window, so the
        // next press counts as a first press again; a third press right after finishes the
        // activity.
        last.set(m, System.currentTimeMillis() - 2100);
        m.onBackPressed();
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void moreOpensSettings() throws Exception {
        MainActivity m = home(null);
        m.findViewById(R.id.more_btn).performClick();
        // The more button opens a popup; its setting button starts SettingActivity and dismisses
        // the popup.
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        assertTrue(p.isShowing());
        p.getContentView().findViewById(R.id.setting_btn).performClick();
        assertEquals(SettingActivity.class.getName(), next(m).getComponent().getClassName());
        assertFalse(p.isShowing());
    }
}
