/*
 * Reads and writes Android SharedPreferences in three areas. Named stores get bulk string/boolean
 * writes and string reads. The "setting" store gets boolean lookups. The "system" store gets typed
 * get/set, including the saved time of the first VPN start. Writes use commit, which saves
 * synchronously and reports success. The typed getters dereference the system store directly, so
 * they need a non-null Context; set instead returns false for a null context or value.
 */
package com.dalvolin.husubao.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Map;
import java.util.Set;

public class SharedPrefsUtils {
    private static final String STORAGE_NAME = "system";
    public static final String NAME_SETTING = "setting";
    private static final String KEY_TIME_OF_FIRST_START_VPN = "time_of_first_start_vpn";

    /**
     * Only Boolean values keep their type; everything else, numbers included, is stored as its
     * toString, so an int must be read back with get and parsed. A null map value throws on
     * toString.
     */
    public static boolean put(Context context, String storeName, Map<String, ?> map) {
        Editor editor = context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit();
        Set<String> set = map.keySet();
        for (String key : set) {
            Object temp = map.get(key);
            if (temp instanceof Boolean) {
                editor.putBoolean(key, Boolean.valueOf(temp.toString()));
            } else {
                editor.putString(key, temp.toString());
            }
        }
        // One commit covers the whole map, and it returns false if the write fails.
        return editor.commit();
    }

    public static void clear(Context context, String storeName) {
        Editor editor = context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    public static String get(Context context, String storeName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        // A missing key returns an empty string; a key stored under a non-string type throws
        // ClassCastException.
        return prefs.getString(key, "");
    }
    
    public static boolean getSettingDefTrue(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(NAME_SETTING, Context.MODE_PRIVATE);
        // Returns true when the setting was never written, whereas getSettingDefFalse returns
        // false in that case.
        return prefs.getBoolean(key, true);
    }
    
    public static boolean getSettingDefFalse(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(NAME_SETTING, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    public static SharedPreferences getSharedPreferences(final Context context) {
        // A null context yields null, which set checks but getInt, getLong and getBoolean do not.
        return ((context == null) ? null : context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE));
    }

    /**
     * Dispatches on the runtime type to the matching typed put, so getInt, getLong and getBoolean
     * find the type they expect; Double and any other type fall back to a string.
     */
    private static boolean set(Editor editor, String key, Object value) {
        boolean result = false;
        if (editor != null && value != null) {
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                editor.putString(key, value.toString());
            }
            result = editor.commit();
        }
        return result;
    }

    /**
     * Each call commits a single key through its own editor; a null value or context returns false
     * without writing.
     */
    public static boolean set(final Context context, String key, Object value) {
        if (value != null) {
            SharedPreferences pref = getSharedPreferences(context);
            if (pref != null) {
                Editor editor = pref.edit();
                return set(editor, key, value);
            }
        }
        return false;
    }

    //============= int =============
    public static int getInt(final Context context, String key, int defValue) {
        return getSharedPreferences(context).getInt(key, defValue);
    }

    //============== long =============
    public static long getLong(final Context context, String key, long defValue) {
        return getSharedPreferences(context).getLong(key, defValue);
    }

    public static boolean getBoolean(final Context context, String key, boolean defValue) {
        return getSharedPreferences(context).getBoolean(key, defValue);
    }

    public static long get_TimeOfFirstStartVPN(final Context context) {
        // 0 means no first start has been recorded.
        return getLong(context, KEY_TIME_OF_FIRST_START_VPN, 0);
    }

    public static boolean set_TimeOfFirstStartVPN(final Context context, long timeMillis) {
        // timeMillis is boxed to Long, so set stores it with putLong and get_TimeOfFirstStartVPN
        // reads it back as a long.
        return set(context, KEY_TIME_OF_FIRST_START_VPN, timeMillis);
    }

}
