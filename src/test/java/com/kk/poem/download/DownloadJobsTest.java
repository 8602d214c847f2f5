/*
 * Robolectric tests of the package download screen, with packages served as files placed in srv
 * and fetched through AppConfig.serverHost. Setup mounts storage, installs the bundled databases,
 * reports Wi-Fi and starts the stub server; each test then calls serve() and
 * PackageDownloader.checkUpdate() before open() builds the screen. pausedAt() fakes a
 * half-finished download from a zip's leading bytes, and slowServer() repoints the app at a socket
 * that accepts but never answers, so a download can be inspected or paused mid-request. View
 * lookups go by resource name plus a row suffix, and row(), status() and waitStatus() read a row's
 * state from the latest screen in act. The tests cover row states on open, progress with MD5 check
 * and unzip, resume by Range, upgrade and delete, network rules, auto download, moving storage,
 * and installing a sibling apk.
 */
package com.kk.poem.download;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kk.poem.AppTestCase;
import com.kk.poem.activity.DownloadActivity;
import com.kk.poem.activity.SettingActivity;
import com.kk.poem.activity.ShortCutActivity;
import com.kk.poem.activity.SplashActivity;
import com.kk.poem.common.AppConfig;
import com.kk.poem.provider.DownloadTable;
import com.kk.poem.provider.PrefsHelper;
import com.kk.poem.wyw.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The package screen against the stub server: each package is a zip holding a copy of the bundled
 * database with a raised user_version. A row is summed up by row(): its status text, then "+"/"-"
 * for its download, continue and upgrade icons.
 */
public class DownloadJobsTest extends AppTestCase {

    /**
     * Directory the stub server serves; serve() and the apk test write package files into it.
     */
    private File srv;
    /**
     * Screen that v() reads from; each open() replaces it, and the move test swaps it back by
     * hand.
     */
    private DownloadActivity act;

    @Before
    public void setUpPackages() throws Exception {
        mountStorageWithPermissions();
        installBundledDatabases();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        srv = startServer();
    }

    @Test
    public void rowsOpenInTheStateOfFilesAndTable() throws Exception {
        // zhujie is served at the installed version 1, yiwen one higher, and shangxi one higher
        // but with its database removed and 100 bytes already fetched.
        serve("wyw_zhujie", 1);
        serve("wyw_yiwen", 2);
        byte[] zip = serve("wyw_shangxi", 2);
        // The check runs before the screen opens so the download table already holds the served
        // versions each row is judged against.
        PackageDownloader.checkUpdate(app);
        db("wyw_shangxi").delete();
        pausedAt("wyw_shangxi", zip, 100);
        open();
        assertEquals(str(R.string.setting_download_ok_text) + "---", row("zhujie"));
        assertEquals(str(R.string.setting_download_upgrade_text) + "--+", row("yiwen"));
        assertEquals(str(R.string.setting_download_pause_text) + "-+-", row("shangxi"));
        // The table still holds the 100 downloaded bytes, yet with the partial file gone the row
        // offers a fresh download, so the file decides.
        partial("wyw_shangxi").delete();
        open();
        assertEquals(str(R.string.setting_download_no_text) + "+--", row("shangxi"));
    }

    @Test
    public void downloadShowsProgressChecksMd5AndUnzipsOverTheDatabase() throws Exception {
        db("wyw_shangxi").delete();
        byte[] zip = serve("wyw_shangxi", 2);
        PackageDownloader.checkUpdate(app);
        // Served again at version 3 after the check, so the zip fetched next no longer matches
        // what the check saw and fails the MD5 check.
        serve("wyw_shangxi", 3);
        open();
        final List<String> steps = new ArrayList<>();
        // Records the row's status and step text at each step broadcast, so the progress shown
        // along the way can be asserted afterwards.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                steps.add(status("shangxi") + ((TextView) v("text_download_step_shangxi")).getText());
            }
        }, new IntentFilter("com.kk.poem.wyw.action.broadcast_download_step"));

        v("image_download_shangxi").performClick();
        waitStatus("shangxi", R.string.setting_download_pause_text);
        // The step list is the failure message, so a miss shows every step that was seen.
        assertTrue(steps.toString(), steps.contains(str(R.string.setting_download_downloading_text) + "90%"));
        // A rejected download leaves neither a database nor a partial file behind.
        assertFalse(db("wyw_shangxi").exists() || partial("wyw_shangxi").exists());

        // Putting the checked zip back lets the continue click finish with version 2 unzipped.
        write(new File(srv, "wyw_shangxi.zip"), zip);
        v("image_continue_shangxi").performClick();
        waitStatus("shangxi", R.string.setting_download_ok_text);
        assertEquals(2, version("wyw_shangxi"));
        assertFalse(partial("wyw_shangxi").exists());
        DownloadTable.DownloadInfo info = DownloadTable.queryByName(app, "wyw_shangxi");
        assertTrue(info.unzipped && info.localDownloadVersion == 2);
    }

    @Test
    public void pausedDownloadKeepsItsBytesAndResumesWithRange() throws Exception {
        db("wyw_yiwen").delete();
        byte[] zip = serve("wyw_yiwen", 2);
        PackageDownloader.checkUpdate(app);
        // For a zip of 4000 bytes, half is 2000: the partial file holds bytes 0 to 1999 and the
        // table records 2000.
        int half = zip.length / 2;
        pausedAt("wyw_yiwen", zip, half);
        // Only a download that keeps the first half it has and fetches the rest passes the MD5 check.
        byte[] served = zip.clone();
        Arrays.fill(served, 0, half, (byte) 0);
        write(new File(srv, "wyw_yiwen.zip"), served);
        open();

        // The request is held unanswered so the row can be read and paused while it is in flight.
        ServerSocket slow = slowServer();
        v("image_continue_yiwen").performClick();
        Socket request = slow.accept();
        // The resume asks only for the bytes from half onward, e.g. "Range: bytes=2000-".
        assertTrue(headers(request).contains("Range: bytes=" + half + "-"));
        assertEquals(str(R.string.setting_download_downloading_text), status("yiwen"));
        v("progress_download_yiwen").performClick();
        // Closing both sockets ends the hung read after the pause click.
        slow.close();
        request.close();
        idleUntil(() -> status("yiwen").equals(str(R.string.setting_download_pause_text)));
        assertEquals(str(R.string.setting_download_pause_text) + "-+-", row("yiwen"));
        // The interrupted attempt adds nothing: the partial file still holds exactly the first
        // half and the table size is unchanged.
        assertArrayEquals(Arrays.copyOf(zip, half), Files.readAllBytes(partial("wyw_yiwen").toPath()));
        assertEquals(half, DownloadTable.queryByName(app, "wyw_yiwen").localDownloadedSize);

        // Points the app back at the stub server, which serves the zip with a zeroed first half.
        AppConfig.serverHost = server.host();
        v("image_continue_yiwen").performClick();
        waitStatus("yiwen", R.string.setting_download_ok_text);
        assertEquals(2, version("wyw_yiwen"));
    }

    @Test
    public void upgradeInstallsTheNewVersionAndDeleteOffersTheDownloadAgain() throws Exception {
        serve("wyw_zhujie", 2);
        PackageDownloader.checkUpdate(app);
        open();
        // An installed version 1 against a served 2 shows a clickable upgrade icon.
        assertTrue(v("image_upgrade_zhujie").isClickable());
        v("image_upgrade_zhujie").performClick();
        waitStatus("zhujie", R.string.setting_download_ok_text);
        assertEquals(2, version("wyw_zhujie"));

        // A long click on the row opens a dialog, and its positive button deletes the package.
        assertTrue(v("package_zhujie").performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        waitStatus("zhujie", R.string.setting_download_no_text);
        assertEquals(str(R.string.setting_download_no_text) + "+--", row("zhujie"));
        assertFalse(db("wyw_zhujie").exists());
        DownloadTable.DownloadInfo info = DownloadTable.queryByName(app, "wyw_zhujie");
        // Deletion also resets the table row: not unzipped and local version 0.
        assertFalse(info.unzipped || info.localDownloadVersion != 0);
    }

    @Test
    public void downloadNeedsANetworkAndAsksFirstOnMobileData() throws Exception {
        db("wyw_zhujie").delete();
        serve("wyw_zhujie", 1);
        PackageDownloader.checkUpdate(app);
        open();
        // -1 stands for no network here; the click then only shows a toast.
        setNetwork(-1);
        v("image_download_zhujie").performClick();
        assertEquals(str(R.string.without_network_to_download), ShadowToast.getTextOfLatestToast());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        v("image_download_zhujie").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.mobiledata_download_zhujie_package),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // On mobile data the dialog comes first, and nothing downloads until its positive button
        // is pressed.
        assertFalse(PackageDownloader.isDownloading(1) || db("wyw_zhujie").exists());
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        waitStatus("zhujie", R.string.setting_download_ok_text);
    }

    @Test
    public void autoDownloadIsStoredAndTheStartUpCheckUpgradesOnWifiOnly() throws Exception {
        open();
        // One click stores auto download, and a freshly opened screen shows the toggle checked.
        v("toggle_download_auto").performClick();
        assertTrue(PrefsHelper.isAutoDownload(app));
        open();
        assertTrue(((ToggleButton) v("toggle_download_auto")).isChecked());

        serve("wyw_zhujie", 2);
        serve("wyw_yiwen", 2);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        PackageDownloader.checkUpdate(app);
        // On mobile data the start-up check starts nothing even with auto download on and newer
        // versions served.
        assertFalse(PackageDownloader.isDownloading(1) || version("wyw_zhujie") == 2);

        setNetwork(ConnectivityManager.TYPE_WIFI);
        PackageDownloader.checkUpdate(app);
        // On Wi-Fi the same check upgrades both served packages; the test waits until neither
        // download is running.
        idleUntil(() -> !PackageDownloader.isDownloading(1) && !PackageDownloader.isDownloading(3));
        assertEquals(2, version("wyw_zhujie"));
        assertEquals(2, version("wyw_yiwen"));
    }

    @Test
    public void moveIsRefusedWhileDownloadingThenCopiesStoresAndRestartsAtTheSplash() throws Exception {
        String old = PrefsHelper.getDownloadRoot(app);
        String target = Files.createTempDirectory("volume2").toFile().getPath();
        serve("wyw_zhujie", 2);
        PackageDownloader.checkUpdate(app);
        open();
        ServerSocket slow = slowServer();
        v("image_upgrade_zhujie").performClick();
        Socket request = slow.accept();
        // While a download is in flight the move is refused with a toast and no confirmation
        // dialog.
        act.movePackage(old, target);
        assertEquals(str(R.string.move_in_downloading_deleting_prompt), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // A second screen is opened to see that the running download shows on a new screen, then
        // act is set back so the pause click reaches the first one.
        DownloadActivity first = act;
        open();
        assertEquals(str(R.string.setting_download_downloading_text), status("zhujie"));
        act = first;
        v("progress_download_zhujie").performClick();
        slow.close();
        request.close();

        act.movePackage(old, target);
        // Confirming the move copies the files, removes the old kkpoem_wyw directory, stores the
        // new root and restarts at the splash.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        idleUntil(() -> str(R.string.move_package_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(target + "/kkpoem_wyw/db/wyw_zhujie.db").isFile());
        assertTrue(new File(target + "/kkpoem_wyw/db/wyw.db").isFile());
        assertFalse(new File(old + "/kkpoem_wyw").exists());
        assertEquals(target, PrefsHelper.getDownloadRoot(app));
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only these two flags are compared; any other flag on the intent is masked away.
        assertEquals(flags, splash.getFlags() & flags);
        // rootPath now ends with the new root's kkpoem_wyw directory and a trailing slash, so db()
        // and partial() follow the move.
        assertEquals(target + "/kkpoem_wyw/", AppConfig.rootPath);
        // An apk on the new volume still gets an installer.
        ShortCutActivity shortcut = Robolectric.buildActivity(ShortCutActivity.class).setup().get();
        idleUntil(() -> shadowOf(shortcut).peekNextStartedActivity() != null);
        // The installer is reached through the app's file provider authority.
        assertEquals("com.kk.poem.wyw.fileprovider", shadowOf(shortcut).getNextStartedActivity().getData().getAuthority());
    }

    @Test
    public void siblingAppBroadcastDownloadsTheApkAndStartsTheInstaller() throws Exception {
        // The served bytes are arbitrary; the test compares only that they are saved unchanged.
        byte[] apk = "sibling app".getBytes();
        write(new File(srv, "dictsign.apk"), apk);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_kkdict_button_id).performClick();
        // Waits on the application's started activity, since the install intent comes from the
        // download, not from the settings screen.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.kk.poem.wyw.fileprovider", install.getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(new File(AppConfig.rootPath + "apk/dictsign.apk").toPath()));
    }

    /** Serves name.zip holding the bundled name.db at this version; returns the zip's bytes. */
    private byte[] serve(String name, int version) throws Exception {
        // The bundled file is copied next to the zip and given the raised user_version before
        // zipping, so unzipping installs that version.
        File db = new File(srv, name + ".db");
        copyAsset(name + ".db", db.getPath());
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        database.setVersion(version);
        database.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name + ".db"));
            zip.write(Files.readAllBytes(db.toPath()));
        }
        write(new File(srv, name + ".zip"), bytes.toByteArray());
        // The .info file holds the version as plain text beside the zip.
        write(new File(srv, name + ".info"), String.valueOf(version).getBytes());
        // The bytes are returned so a test can fake a partial download or serve this exact zip
        // again later.
        return bytes.toByteArray();
    }

    /** The partial file and downloaded size a download paused after n bytes leaves. */
    private void pausedAt(String name, byte[] zip, int n) throws Exception {
        // The download directory may not exist yet, so it is created before the partial file is
        // written.
        partial(name).getParentFile().mkdirs();
        write(partial(name), Arrays.copyOf(zip, n));
        DownloadTable.updateDownloadedSize(app, name, n);
    }

    /** A server that takes the app's requests and never answers; the app is pointed at it. */
    private ServerSocket slowServer() throws Exception {
        // Port 0 takes a free port on the loopback address, with a backlog of 5.
        ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // accept() fails after 10 seconds instead of hanging a test whose request never comes.
        socket.setSoTimeout(10000);
        AppConfig.serverHost = "127.0.0.1:" + socket.getLocalPort();
        return socket;
    }

    /**
     * Reads request lines up to the blank line that ends HTTP headers, with a 10 second read
     * timeout.
     */
    private static String headers(Socket socket) throws Exception {
        socket.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        StringBuilder sb = new StringBuilder();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    private static void write(File file, byte[] bytes) throws Exception {
        Files.write(file.toPath(), bytes);
    }

    /**
     * Built from rootPath at each call, so after a move it points into the new root.
     */
    private static File db(String name) {
        return new File(AppConfig.rootPath + "db/" + name + ".db");
    }

    private static File partial(String name) {
        // An in-progress download is kept as name.zip.tmp under the download directory.
        return new File(AppConfig.rootPath + "download/" + name + ".zip.tmp");
    }

    private static int version(String name) {
        // Opened read-only and closed in finally so the check never holds the file open.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db(name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return database.getVersion();
        } finally {
            database.close();
        }
    }

    private void open() {
        act = Robolectric.buildActivity(DownloadActivity.class).setup().get();
    }

    private View v(String id) {
        // Resolves the id by name in the app's package; an unknown name gives 0, and so no view.
        return act.findViewById(app.getResources().getIdentifier(id, "id", "com.kk.poem.wyw"));
    }

    private String str(int id) {
        return app.getString(id);
    }

    private String status(String row) {
        return ((TextView) v("text_download_status_" + row)).getText().toString();
    }

    private String row(String row) {
        // Status text followed by one sign each for the download, continue and upgrade icons, e.g.
        // a paused row reads its pause text plus "-+-".
        return status(row) + shown("image_download_" + row) + shown("image_continue_" + row)
                + shown("image_upgrade_" + row);
    }

    private String shown(String id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give "-".
        return v(id).getVisibility() == View.VISIBLE ? "+" : "-";
    }

    private void waitStatus(String row, int textId) throws InterruptedException {
        // Polls the row's status text until it equals the string for textId.
        idleUntil(() -> status(row).equals(str(textId)));
    }
}
