package com.dalvolin.husubao.utils;

import android.os.Build;

/**
 * Action bar helpers.
 */
public class ActionBarUtil {

    /**
     * True on devices whose firmware adds a SmartBar; such a build exposes a static
     * android.os.Build.hasSmartBar() method.
     */
    public static boolean hasSmartBar() {
        try {
            Object result = Build.class.getMethod("hasSmartBar").invoke(null);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            return false;
        }
    }
}
