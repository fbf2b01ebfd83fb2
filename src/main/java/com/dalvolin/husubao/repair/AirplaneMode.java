/*
 * Switches the device's airplane mode and reports the outcome as a SwitchResult. It either writes
 * the system setting from the app process and broadcasts the change, or runs the same steps as
 * shell commands through su via RootChecker. Both paths first read the current state and return
 * Already, without writing anything, when it already matches the target. AirplaneModeSwitcher puts
 * the two paths behind one enable/disable interface, so a caller picks a strategy once.
 */
package com.dalvolin.husubao.repair;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dalvolin.husubao.OnOffState;

import java.lang.reflect.Method;

public class AirplaneMode {

    /**
     * Outcome of a switch attempt; Already means the queried state matched the request, so nothing
     * was written or broadcast.
     */
    public enum SwitchResult {

        Succeed,

        Fail,

        Already
    }

    public static abstract class AirplaneModeSwitcher {
        public abstract SwitchResult enable(Context context);
        public abstract SwitchResult disable(Context context);

        /**
         * Each call returns a new switcher that goes through setAirplaneMode, the in-process
         * settings write.
         */
        public static AirplaneModeSwitcher settingsSwitcher() {
            return new SettingsSwitcher();
        }

        /**
         * Each call returns a new switcher that goes through setViaRoot, the su shell path.
         */
        public static AirplaneModeSwitcher rootSwitcher() {
            return new RootSwitcher();
        }
    }

    /**
     * 不是root口令，判断是否可以使用需要root口令才能完成的功能
     */
    public static boolean canUseRoot() {
        boolean checkResult = true;
        // Below API 17 the check is skipped and root is assumed usable; from 17 on the answer
        // comes from RootChecker's cached file probe.
        if (Build.VERSION.SDK_INT >= 17) {
            checkResult = RootChecker.isRooted();
        }
        return checkResult;
    }

    private static OnOffState queryState(ContentResolver cr) {
        try {
            // Any nonzero value counts as On; a missing setting maps to Unknown, which never
            // equals a requested target, so callers still attempt the switch.
            int mode = Settings.System.getInt(cr, Settings.Global.AIRPLANE_MODE_ON);
            return mode == 0 ? OnOffState.Off : OnOffState.On;
        } catch (Settings.SettingNotFoundException e) {
            return OnOffState.Unknown;
        }
    }

    /**
     * 查询当前手机的飞行模式状态
     *
     * @return 查询状态
     */
    public static OnOffState getState(Context context) {
        return queryState(context.getContentResolver());
    }

    /**
     * 设置手机的飞行模式
     *
     * @param enabled true 表示打开手机的飞行模式，false 表示关闭手机的飞行模式
     * @return 切换结果
     */
    public static SwitchResult setAirplaneMode(Context context, boolean enabled) {
        ContentResolver resolver = context.getContentResolver();
        OnOffState targetState = enabled ? OnOffState.On : OnOffState.Off;
        OnOffState currentState = queryState(resolver);
        // For example, enabled=true while the setting reads 1 returns Already; if the state is
        // Unknown, the write below still runs.
        if (targetState == currentState) {
            return SwitchResult.Already;
        }
        boolean putSettings = putSetting(resolver, Settings.Global.AIRPLANE_MODE_ON, enabled ? "1" : "0");
        if (putSettings) {
            // The broadcast carries the new state in the boolean "state" extra and is sent only
            // after the write reports success.
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", enabled);
            context.sendBroadcast(intent);
            return SwitchResult.Succeed;
        } else {
            return SwitchResult.Fail;
        }
    }

    /**
     * 写入一个系统设置
     *
     * @param resolver 内容解析器
     * @param key      键名
     * @param value    键值
     * @return true 表示写入成功，false 表示写入失败
     */
    private static boolean putSetting(ContentResolver resolver, String key, String value) {
        try {
            // The settings table follows the API level, Global from 17 and System before it; the
            // same split picks the CONTENT_URI for the reflective fallback.
            if (Build.VERSION.SDK_INT >= 17 ? Settings.Global.putString(resolver, key, value)
                    : Settings.System.putString(resolver, key, value)) {
                return true;
            }
            // Fallback when the public putString returns false: the hidden
            // NameValueTable.putString is invoked reflectively, and any exception along the way
            // yields false.
            Method m = Settings.NameValueTable.class.getDeclaredMethod("putString",
                    ContentResolver.class, Uri.class, String.class, String.class);
            if (m != null) {
                m.setAccessible(true);
                return (Boolean) m.invoke(null, resolver, Build.VERSION.SDK_INT >= 17
                        ? Settings.Global.CONTENT_URI : Settings.System.CONTENT_URI, key, value);
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 通过 root 命令设置手机的飞行模式
     */
    public static SwitchResult setViaRoot(Context context, boolean enabled) {
        OnOffState targetState = enabled ? OnOffState.On : OnOffState.Off;
        if (targetState == getState(context)) {
            return SwitchResult.Already;
        }
        // For enabled=false this sends "settings put global airplane_mode_on 0" and then an
        // airplane-mode broadcast with state false, both in one su session.
        boolean result = RootChecker.execAsRoot(String.format("settings put global airplane_mode_on %c\n" +
                        "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state %s",
                enabled ? '1' : '0', enabled ? "true" : "false"));
        // Succeed only means execAsRoot found no denial text in the su output.
        return result ? SwitchResult.Succeed : SwitchResult.Fail;
    }


}
