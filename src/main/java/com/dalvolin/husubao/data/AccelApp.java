/*
 * Base record for an app the accelerator can handle: package, label, uid, usage counters, and
 * runtime state such as the running flag, task id and last active time. Subclasses fill the
 * protected fields; AppEntry, for example, copies them from its stored proto record. isGame tells
 * the kinds apart by checking for the GameInfo subclass. Icons are not stored but looked up from
 * the package manager on each call.
 */
package com.dalvolin.husubao.data;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.dalvolin.husubao.manager.AppContext;

/**
 * 可加速的应用（应用 AppEntry 与游戏 GameInfo 的基类）
 */
public abstract class AccelApp {

    protected String packageName;
    protected String appLabel;
    protected int uid;
    protected long useFrequency;
    protected long useTraffic;
    protected boolean isOpen;

    private boolean running;
    private boolean checkState;
    private long taskId;
    private long lastActiveTime;
    private int lastPromptDay;
    private String userToken;

    /**
     * An entry counts as valid once a package name is set, whatever the other fields hold.
     */
    public boolean isValid() {
        return packageName != null;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * getAppName and getAppLabel read the same field, and setAppName writes it.
     */
    public String getAppName() {
        return appLabel;
    }

    public void setAppName(String appName) {
        this.appLabel = appName;
    }

    public String getAppLabel() {
        return appLabel;
    }

    /**
     * Needs AppContext to be initialised. A package that is not installed yields null instead of
     * an exception, so callers must handle a missing icon.
     */
    public Drawable getIcon() {
        try {
            return AppContext.getInstance().getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isGame() {
        return this instanceof GameInfo;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setCheckState(boolean checkState) {
        this.checkState = checkState;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void setLastActiveTime(long time) {
        this.lastActiveTime = time;
    }

    public long getLastUseTime() {
        return lastActiveTime;
    }

    public long getUseFrequency() {
        return useFrequency;
    }

    /**
     * Narrows the long counter to int, so counts above Integer.MAX_VALUE wrap to other values.
     */
    public int getUseCount() {
        return (int) getUseFrequency();
    }

    public long getTotalFlow() {
        return useTraffic;
    }

    public int getLastPromptDay() {
        return lastPromptDay;
    }

    public void setLastPromptDay(int day) {
        this.lastPromptDay = day;
    }

    public String getUserToken() {
        return userToken;
    }
}
