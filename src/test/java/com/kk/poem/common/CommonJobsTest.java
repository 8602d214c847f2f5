/*
 * Tests the common helpers through the screens and entry points that call them: the stored home
 * condition, the reading record, the crash handler, the app-config request, the shortcut launcher,
 * the wx dialog and the download checks. Most tests build an activity with Robolectric and assert
 * on its views, started intent, toast or broadcasts; main() builds MainActivity and then calls
 * idleUntil once. The crash test installs a shadow of ActivityManager through @Config and swaps
 * the handler's stored previous handler by reflection, so a real uncaught exception can be
 * followed from thread to report file.
 */
package com.kk.poem.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Debug;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.AppTestCase;
import com.kk.poem.activity.DetailActivity;
import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SettingActivity;
import com.kk.poem.activity.ShortCutActivity;
import com.kk.poem.report.CrashHandler;
import com.kk.poem.wyw.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the common helpers, driven through the screens that use them. */
public class CommonJobsTest extends AppTestCase {

    private Activity main(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil(() -> true);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void homeConditionSurvivesRestartAndNewInstallStartsFromDefault() throws Exception {
        mountStorageWithPermissions();
        installBundledDatabases();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // A new install shows the all-stages label and no condition hint.
        assertEquals(app.getString(R.string.jieduan_all), text(first.get(), R.id.jieduan_tv));
        assertEquals(View.GONE, first.get().findViewById(R.id.toast_text).getVisibility());
        // The first screen is destroyed before the next one is built, so only stored state carries
        // over.
        first.pause().stop().destroy();

        Constants.SearchCondition condition = new Constants.SearchCondition();
        condition.dynasty = "先秦";
        condition.author = "韩非";
        condition.stage = "小学";
        // Opening with a condition stores it; after this screen is destroyed, a plain restart
        // shows its dynasty/author hint and its stage.
        ActivityController<MainActivity> picked = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("condition", condition)).setup();
        picked.pause().stop().destroy();

        Activity restarted = main(null);
        assertEquals("先秦/韩非", text(restarted, R.id.toast_text));
        assertEquals("小学", text(restarted, R.id.jieduan_tv));
    }

    @Test
    public void lastPoemReadShowsInHomeHeader() throws Exception {
        mountStorageWithPermissions();
        installBundledDatabases();
        // No record exists before any poem opens.
        assertNull(ReadingHistory.load(app));
        // Building DetailActivity for poem 1 is enough to record it.
        Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("_id", 1)).setup();

        Activity home = main(null);
        assertEquals("守株待兔", text(home, R.id.poem_name_tv));
        // The author line is the format_zuozhe string filled in with the author.
        assertEquals(app.getString(R.string.format_zuozhe, "韩非"), text(home, R.id.poem_author_tv));
        assertEquals(View.VISIBLE, home.findViewById(R.id.read_layout).getVisibility());
    }

    /** Robolectric's ActivityManager answers getProcessMemoryInfo with null, a device with one entry a pid. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        /**
         * Returns one default entry whatever pids are asked for, so a caller reading entry 0 gets
         * an object instead of null.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            return new Debug.MemoryInfo[]{new Debug.MemoryInfo()};
        }
    }

    @Test
    @Config(shadows = ProcessMemoryShadow.class)
    public void crashHandlerWritesReportAndHandsOn() throws Exception {
        mountStorageWithPermissions();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // CrashHandler is already the default handler when the test starts.
        assertTrue(handler instanceof CrashHandler);
        Field previous = CrashHandler.class.getDeclaredField("defaultHandler");
        previous.setAccessible(true);
        Throwable[] handedOn = new Throwable[1];
        // The saved defaultHandler is replaced by a lambda that records the throwable, so the test
        // can see what is handed on.
        previous.set(handler, (Thread.UncaughtExceptionHandler) (t, e) -> handedOn[0] = e);

        RuntimeException crash = new RuntimeException("crash-marker");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // join waits up to ten seconds for the thread to end, and the uncaught handler runs on
        // that thread before it ends.
        thread.join(10000);

        assertEquals(crash, handedOn[0]);
        // Exactly one .txt report under crash/ in the app root must hold the exception message.
        File[] reports = new File(AppConfig.rootPath + "crash/").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().endsWith(".txt"));
        assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").contains("crash-marker"));
    }

    private void assertCrossPromotion(boolean on) throws Exception {
        // on must match hasAppKey; the three sibling rows in settings and score_app on home are
        // then all visible or all gone.
        assertEquals(on, AppListConfig.hasAppKey(app));
        int visibility = on ? View.VISIBLE : View.GONE;
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : new int[]{R.id.setting_kkdict_button_id, R.id.setting_kkpoem_button_id,
                R.id.setting_kkyuwen_button_id}) {
            assertEquals(visibility, setting.findViewById(id).getVisibility());
        }
        assertEquals(visibility, main(null).findViewById(R.id.score_app).getVisibility());
    }

    @Test
    public void appConfigAnswerTurnsCrossPromotionOnAndOff() throws Exception {
        mountStorageWithPermissions();
        installBundledDatabases();
        File folder = startServer();
        AppListConfig.request(app);
        // An empty served folder gives no key.
        assertCrossPromotion(false);

        File apk = new File(folder, "kkyuwen.apk");
        // A one-byte kkyuwen.apk in the folder turns promotion on.
        Files.write(apk.toPath(), new byte[]{1});
        AppListConfig.request(app);
        assertCrossPromotion(true);

        // With the server stopped, the failed request leaves the last answer, so the key stays.
        server.stop();
        AppListConfig.request(app);
        assertTrue(AppListConfig.hasAppKey(app));

        apk.delete();
        startServer();
        AppListConfig.request(app);
        // With the server back and the file gone, the key is cleared.
        assertFalse(AppListConfig.hasAppKey(app));
    }

    @Test
    public void shortcutLaunchesInstalledPoemApp() {
        // The package and its launcher activity are registered so resolving MAIN/LAUNCHER for
        // com.kk.poem finds com.kk.poem.Home.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.kk.poem";
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.kk.poem";
        launcher.activityInfo.name = "com.kk.poem.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.kk.poem"), launcher);

        Activity shortcut = Robolectric.buildActivity(ShortCutActivity.class).setup().get();
        assertEquals(new ComponentName("com.kk.poem", "com.kk.poem.Home"),
                shadowOf(shortcut).getNextStartedActivity().getComponent());
        // Having started the app, the shortcut finishes itself.
        assertTrue(shortcut.isFinishing());
    }

    @Test
    public void shortcutInstallsBundledApkWhenPoemAppMissing() throws Exception {
        // With the poem app absent, the shortcut copies the kkpoem.apk asset into the app root's
        // apk folder and starts an install view on it.
        mountStorageWithPermissions();
        Activity shortcut = Robolectric.buildActivity(ShortCutActivity.class).setup().get();
        // Peek leaves the intent queued, so the next line can still pop it.
        idleUntil(() -> shadowOf(shortcut).peekNextStartedActivity() != null);

        Intent install = shadowOf(shortcut).getNextStartedActivity();
        Uri uri = install.getData();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is handed over as a content URI of the fileprovider authority, not as a file
        // path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.kk.poem.wyw.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/kkpoem_wyw/apk/kkpoem.apk"));
        // The copied file must match the asset byte for byte.
        assertArrayEquals(app.getAssets().open("kkpoem.apk").readAllBytes(),
                Files.readAllBytes(new File(AppConfig.rootPath + "apk/kkpoem.apk").toPath()));
    }

    @Test
    public void subscribeAsksToInstallWeChatWhenMissing() throws Exception {
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_wx_button_id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Nothing is installed here to take the subscribe request, so it toasts pls_install_wx and
        // closes the dialog.
        dialog.findViewById(R.id.wx_subscribe_button).performClick();
        assertEquals(app.getString(R.string.pls_install_wx), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promotedAppDownloadFollowsNetworkType() {
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View row = setting.findViewById(R.id.setting_kkdict_button_id);
        // With setNetwork(-1) the click toasts that there is no network to download.
        setNetwork(-1);
        row.performClick();
        assertEquals(app.getString(R.string.without_network_to_download), ShadowToast.getTextOfLatestToast());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        row.performClick();
        assertEquals(app.getString(R.string.download_start), ShadowToast.getTextOfLatestToast());
        // Index 0 is this download, since the no-network click sent no broadcast.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.kk.poem.wyw.action_broadcast_download_file", sent.getAction());
        assertTrue(sent.getStringExtra("param_download_url").contains("resource=dictsign"));

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        row.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // On mobile data the click only opens a confirm dialog, and the broadcast count stays at
        // one.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void downloadNeedsStorageAndRoomAndMapsPhasesOntoOneFigure() {
        // Before storage is mounted, canDownload refuses and toasts that no card was found.
        assertFalse(AppUtils.canDownload(app, 1));
        assertEquals(app.getString(R.string.sdcard_not_found_to_download), ShadowToast.getTextOfLatestToast());
        mountStorageWithPermissions();
        assertTrue(AppUtils.canDownload(app, 1));
        // Pointing downloadRoot at a folder that does not exist makes the room check fail with the
        // full toast.
        AppConfig.downloadRoot = new File(app.getCacheDir(), "missing").getPath();
        assertFalse(AppUtils.canDownload(app, 1));
        assertEquals(app.getString(R.string.sdcard_full_to_download), ShadowToast.getTextOfLatestToast());

        // With 1 as first argument, download progress 0, 50 and 100 maps to 0, 45 and 90, and
        // unzip progress 0, 50 and 100 maps to 90, 95 and 100: download fills the first 90 points
        // and unzip the last 10.
        assertArrayEquals(new int[]{0, 45, 90, 90, 95, 100}, new int[]{AppUtils.toDownloadPercent(1, 0),
                AppUtils.toDownloadPercent(1, 50), AppUtils.toDownloadPercent(1, 100),
                AppUtils.toUnzipPercent(1, 0), AppUtils.toUnzipPercent(1, 50), AppUtils.toUnzipPercent(1, 100)});
    }
}
