/*
 * Robolectric base class for app tests. setUpApp fetches the test application before each test.
 * Helper methods prepare storage, permissions, network, bundled databases and a stub update
 * server. resetProcess afterwards stops the server and clears the static state that those steps
 * and the app leave behind, using reflection helpers to read and write private static fields.
 * idleUntil drives the main looper so that work posted by the app can finish before assertions.
 */
package com.kk.poem;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.kk.poem.activity.DetailActivity;
import com.kk.poem.common.AppConfig;
import com.kk.poem.common.WxSubscribeManager;
import com.kk.poem.data.PoemRepository;
import com.kk.poem.data.db.MainDatabaseFile;
import com.kk.poem.database.beijing.BeijingDatabaseFile;
import com.kk.poem.database.shangxi.ShangxiDatabaseFile;
import com.kk.poem.database.yiwen.YiwenDatabaseFile;
import com.kk.poem.database.zhujie.ZhujieDatabaseFile;
import com.kk.poem.provider.PoemDatabaseHelper;
import com.kk.poem.provider.PoemProvider;
import com.kk.poem.report.CrashHandler;
import com.kk.poem.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. Robolectric keeps the app's static fields from one test to the next in
 * the same JVM, where a real device starts a new process; resetProcess puts them back as a new
 * process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    /**
     * Set only by startServer; null when a test started none.
     */
    protected StubServer server;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void resetProcess() throws Exception {
        if (server != null) {
            server.stop();
        }
        // Undoes the host set by startServer.
        AppConfig.serverHost = null;
        // Each test's PoemApplication wraps the default handler; put back the one it wrapped.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof CrashHandler) {
            // The wrapped handler is kept in a private field, read here by reflection.
            Field previous = CrashHandler.class.getDeclaredField("defaultHandler");
            previous.setAccessible(true);
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(handler));
        }
        DetailActivity.poemIds = null;
        setStatic(PoemRepository.class, "instance", null);
        setStatic(WxSubscribeManager.class, "instance", null);
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        // Closed before the field is cleared, so its open connection is not left behind.
        PoemDatabaseHelper database = (PoemDatabaseHelper) getStatic(PoemProvider.class, "database");
        if (database != null) {
            database.close();
        }
        setStatic(PoemProvider.class, "database", null);
        // Each database file singleton is closed so that no open file carries over into the next
        // test.
        MainDatabaseFile.getInstance().close();
        BeijingDatabaseFile.getInstance().close();
        ShangxiDatabaseFile.getInstance().close();
        YiwenDatabaseFile.getInstance().close();
        ZhujieDatabaseFile.getInstance().close();
    }

    /** Storage mounted and the permissions the splash asks for granted. */
    protected void mountStorageWithPermissions() {
        // Makes the external storage state read as mounted for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Copies the bundled databases where the splash puts them. */
    protected void installBundledDatabases() throws Exception {
        copyAsset("wyw.db", MainDatabaseFile.getInstance().getDbDir() + "wyw.db");
        copyAsset("wyw_beijing.db", BeijingDatabaseFile.getInstance().getDbDir() + "wyw_beijing.db");
        copyAsset("wyw_shangxi.db", ShangxiDatabaseFile.getInstance().getDbDir() + "wyw_shangxi.db");
        copyAsset("wyw_yiwen.db", YiwenDatabaseFile.getInstance().getDbDir() + "wyw_yiwen.db");
        copyAsset("wyw_zhujie.db", ZhujieDatabaseFile.getInstance().getDbDir() + "wyw_zhujie.db");
    }

    protected void copyAsset(String asset, String path) throws Exception {
        // Creates the target folder first, since FileOutputStream does not create missing
        // directories.
        new File(path).getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open(asset); OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for no network. */
    protected void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network; otherwise a connected network of that type,
        // such as TYPE_WIFI, is reported.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the stub update server on a new folder and points the app at it. */
    protected File startServer() throws Exception {
        // A fresh temporary folder on each call, returned so the test can put files in it.
        File folder = Files.createTempDirectory("stub-server").toFile();
        server = StubServer.start(folder);
        AppConfig.serverHost = server.host();
        return folder;
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10000 ms. Each pass runs the queued main-looper tasks, checks the
        // condition, then sleeps 20 ms so other threads can progress; a condition met on the third
        // pass returns after about 40 ms of sleep.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once the deadline has passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on this class, not inherited ones, and
        // setAccessible lifts the private access check.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the field is static.
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
