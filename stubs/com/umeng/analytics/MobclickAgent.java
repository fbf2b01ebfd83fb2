package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK (not served by any registry): only the members the app
 * calls. Events are written to the log; nothing is sent anywhere.
 */
public final class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    public static void onEvent(Context context, String event) {
        Log.d(TAG, event);
    }

    public static void onEvent(Context context, String event, String value) {
        Log.d(TAG, event + "=" + value);
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onKillProcess(Context context) {
    }

    public static void setAutoLocation(boolean enabled) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
