package com.appkit.core.util;

import android.content.Context;
import android.content.Intent;

public class AppLauncher {

    /**
     * Starts the app's launch activity; nothing happens when it has none.
     */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
