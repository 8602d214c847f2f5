/*
 * Drives the app end to end inside Robolectric. It starts a stub server in a temp folder, points
 * AppConfig.serverHost at it, mounts shadow storage and grants the two permissions, then launches
 * SplashActivity with a launcher intent. It polls the splash until an activity start is recorded,
 * builds MainActivity from that intent, and polls again until the poem list has rows. It then
 * prints each row's title and author. Each poll round idles the main looper and sleeps 50 ms, so
 * work posted from other threads can land.
 */
package com.kk.poem.example;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SplashActivity;
import com.kk.poem.common.AppConfig;
import com.kk.poem.stubserver.StubServer;
import com.kk.poem.wyw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host, as a new user would: the stub update server on
 * 127.0.0.1, storage mounted and the splash's permissions granted, then the launcher's start of
 * SplashActivity, the first-launch guide's enter button, and the home screen's list printed.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File serverFolder = Files.createTempDirectory("stub-server").toFile();
        StubServer server = StubServer.start(serverFolder);
        // Set before any activity is built, so requests routed through AppConfig.resolveUrl from
        // here on reach the stub server instead of their own hosts.
        AppConfig.serverHost = server.host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        View enter = splash.findViewById(R.id.guild_enter_button);
        Intent next = null;
        // At most 100 rounds of 50 ms, about five seconds, and the loop stops on the first
        // recorded start. The enter button is clicked on any round where it is enabled. The
        // started-activity check runs every round whether or not a click happened.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (enter.isEnabled()) {
                enter.performClick();
            }
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(50);
        }
        System.out.println("splash -> " + next.getComponent().getShortClassName());

        // MainActivity is built from the recorded intent, so it receives whatever extras the
        // splash put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = (ListView) main.findViewById(R.id.poems_lsw);
        // Same budget as above: waits until the list holds more than its header rows, which means
        // the poem data has reached the adapter.
        for (int i = 0; i < 100 && list.getCount() <= list.getHeaderViewsCount(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter adapter = list.getAdapter();
        // With headers present, the adapter a ListView returns counts header positions too, so
        // starting at the header count skips them.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.item_mingcheng)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.item_zuozhe)).getText());
        }
        server.stop();
    }
}
