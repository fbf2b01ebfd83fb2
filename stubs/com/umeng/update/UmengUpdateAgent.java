package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng self-update SDK (not served by any registry): only the members the app
 * calls. There is no update service here, so an update check finds nothing.
 */
public final class UmengUpdateAgent {
    private UmengUpdateAgent() {
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setDeltaUpdate(boolean delta) {
    }

    public static void update(Context context) {
    }
}
