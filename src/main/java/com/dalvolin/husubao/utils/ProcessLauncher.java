package com.dalvolin.husubao.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Starts installed apps.
 */
public class ProcessLauncher {

    /**
     * Opens the launcher activity of the given package; nothing happens when it has none.
     */
    public static void execute(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
