/*
 * Keeps the process-wide table of accelerated apps and games, keyed by package name, plus a
 * uid-to-package index derived from it, and acts as a Handler through which other components post
 * rule updates, package installs and removals, per-uid traffic, foreground-task results and VPN
 * start/stop. Each post* method only queues a Message, and handleMessage later applies it on this
 * handler's looper, so map and rule-set changes happen in queue order there. init must run once
 * before anything else: it loads the persisted list, the three rule sets and the installed
 * packages, starts the VPN looper thread and monitors, and schedules a repeating check tick. Rule
 * or package changes go through refreshAppStates, which rebuilds the maps and sends a compact
 * signature string to VpnLooperThread. Changes set a dirty flag, and onPause writes the maps back
 * as a protobuf file only when that flag is set.
 */
package com.dalvolin.husubao.thread;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalvolin.husubao.DynamicRecerver;
import com.dalvolin.husubao.NetworkSpeedInstaller;
import com.dalvolin.husubao.filecache.FileCacheHelper;
import com.dalvolin.husubao.data.AccelApp;
import com.dalvolin.husubao.data.ActionGroup;
import com.dalvolin.husubao.data.AppEntry;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.CacheStore;
import com.dalvolin.husubao.data.DefaultData;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.FlowStore;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.data.GameInfo;
import com.dalvolin.husubao.data.InfoManager;
import com.dalvolin.husubao.data.MonthlyReport;
import com.dalvolin.husubao.data.NodeInfo;
import com.dalvolin.husubao.data.NotificationQueue;
import com.dalvolin.husubao.data.ProcessUtils;
import com.dalvolin.husubao.data.SpeedTestHistory;
import com.dalvolin.husubao.data.SupportAppEntry;
import com.dalvolin.husubao.data.SupportGameEntry;
import com.dalvolin.husubao.data.SupportRuleList;
import com.dalvolin.husubao.data.TrafficRecorder;
import com.dalvolin.husubao.SingletonStub;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.manager.AppExiter;
import com.dalvolin.husubao.manager.FlowNoticeManager;
import com.dalvolin.husubao.pb.Data.AppList;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.ui.ViewStateListener;
import com.dalvolin.husubao.ui.SpeedupToast;
import com.dalvolin.husubao.ui.netrepair.NetRepairRecordStore;
import com.dalvolin.husubao.ui.netrepair.RepairTipWindow;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.FileUtils;
import com.dalvolin.husubao.utils.LogUtil;
import com.dalvolin.husubao.utils.SharedPrefsUtils;
import com.dalvolin.husubao.utils.UIUtils;
import com.dalvolin.husubao.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Extends Handler to serialise all mutations onto one looper and implements Observer to receive
 * EventBus notifications registered in init.
 */
public class AppListController extends Handler implements Observer {

    /**
     * Forces the next saveIfDirty call to write the app list file even if no message handler
     * changed the maps.
     */
    public void markDirty() {
        this.dirty = true;
    }

    public long getFirstStartTime() {
        return firstStartTime;
    }

    public FlowStore getTrafficStats() {
        return trafficStats;
    }

    /**
     * One-shot hand-off: the caller gets the report stored by refreshPendingStats or applyTraffic,
     * and a second call returns null until a new report arrives.
     */
    public MonthlyReport takePendingStats() {
        MonthlyReport stats = this.pendingStats;
        this.pendingStats = null;
        return stats;
    }

    private static final int STATE_NONE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_PAUSED = 2;

    /**
     * Default delay between MSG_DELAYED_TICK version checks; isIntervalCustom reports true
     * whenever the interval differs from it.
     */
    private static final long DEFAULT_INTERVAL_MS = 70541000L;
    private static final long SHORT_INTERVAL_MS = 60 * 1000L;   // 1分钟

    /**
     * Suffix of the data file that loadFromFile parses at startup and saveIfDirty overwrites, so
     * both sides must use the same value.
     */
    private static final String APP_DATA_FILE_SUFFIX = ".app.data";

    public static final int MSG_NETWORK_REPAIR = 26;

    public static final int MSG_POLICY_UPDATE = 27;

    public static final int MSG_PAUSE_BY_PROXY = 28;
    private static final int MSG_VPN_RESUME = 29;

    private static final int MSG_DELAYED_TICK = 23;

    private static final int MSG_SMALL_WINDOW_CLOSE = 18;

    private static final int MSG_SHOW_TOAST = 22;

    private static final int MSG_DEBUG_TOAST = 24;

    private static final int MSG_NOTIFY_RESUMED = 21;

    public static final int MSG_SPEED_NOTICE = 30;

    private static final int MSG_SCREEN_ON = 19;

    private static final int MSG_SCREEN_OFF = 20;

    /**
     * Message "what" codes dispatched by handleMessage; the public ones are meant for other
     * components calling postMessage directly, and every code must stay distinct so that cases do
     * not collide.
     */
    public static final int MSG_RULES = 0;

    public static final int MSG_APP_RULES = 1;

    public static final int MSG_GAME_RULES = 2;

    public static final int MSG_STATE_CHANGED = 3;

    public static final int MSG_RESET_MANAGER = 4660;

    private static final int MSG_NET_CHANGE = 4;

    private static final int MSG_INSTALLED_APP = 7;
    private static final int MSG_REMOVED_APP = 8;
    private static final int MSG_COMPRESS = 9;
    private static final int MSG_TRAFFIC = 10;

    private static final int MSG_VPN_STARTED = 11;
    private static final int MSG_VPN_STOPPED = 12;
    private static final int MSG_START_FAILED = 13;

    private static final int MSG_COMPRESS_REQUEST = 14;

    private static final int MSG_WIFI_STATE = 15;

    private static final int MSG_TOP_TASK = 16;

    /**
     * Monthly traffic thresholds in megabytes for reportTrafficMilestone; they are shifted left by
     * 20 to get bytes and checked in ascending order, so the lowest crossed threshold wins.
     */
    private static final long[] COMPRESS_LEVELS = {5, 15, 50, 100};
    /**
     * Created when the class loads; the no-argument Handler constructor binds to the looper of the
     * thread that triggers that load, and every post* message is handled there.
     */
    public static final AppListController INSTANCE = new AppListController();
    /**
     * Listeners are notified from message handlers on the looper thread; addListener keeps the
     * list free of null and duplicates.
     */
    private final List<ViewStateListener> listeners = new ArrayList<ViewStateListener>(4);
    private boolean initialized = false;
    private boolean dirty = false;
    /**
     * Loaded from shared preferences in init; a value of zero or below means the VPN has never
     * been started, which onVpnStarted uses to decide whether to record it.
     */
    private long firstStartTime; // 首次启动VPN的时间
    /**
     * A package matched by the app rules lives only in appMap, because updateAppState consults the
     * game rules only when the app rules find no match.
     */
    private final HashMap<String, AppEntry> appMap = new HashMap<String, AppEntry>();
    private final HashMap<String, GameInfo> gameMap = new HashMap<String, GameInfo>();

    /**
     * Lookup used by traffic and top-task messages to turn a uid back into a package; pruneMaps
     * rebuilds it from both maps, updateAppState adds to it and onAppRemoved drops entries.
     */
    private final SparseArray<String> uidToPackage = new SparseArray<String>();

    /**
     * Consulted only when updateAppState creates a new AppEntry, to seed its compress level; other
     * code fills it through getCountMap.
     */
    private final HashMap<String, Integer> compressLevels = new HashMap<String, Integer>();

    /**
     * Installed packages with uid 10000 or above; an empty list makes getInstalledApps query the
     * PackageManager again.
     */
    private final ArrayList<AppEntry2> installedApps = new ArrayList<AppEntry2>();

    /**
     * appRuleSet decides appMap membership, gameRuleSet decides gameMap membership, and
     * currentRuleSet holds NodeInfo items sent to the VPN thread; all stay null until init, so
     * methods that read them assume init has completed.
     */
    private SupportRuleList appRuleSet = null;
    private SupportRuleList gameRuleSet = null;
    private SupportRuleList currentRuleSet = null;

    /**
     * 轮询间隔（毫秒）
     */
    private long checkIntervalMs = DEFAULT_INTERVAL_MS;

    /**
     * Replaced with a fresh, loaded store in initStorage; monthly and daily totals and the pending
     * report all come from it.
     */
    private FlowStore trafficStats = FlowStore.create();
    /**
     * Holds the latest non-null report until takePendingStats clears it; a null from flush or
     * addFlow never overwrites it.
     */
    private MonthlyReport pendingStats;

    /**
     * Payload of MSG_TRAFFIC, built by postTraffic and read by handleTrafficUpdate.
     */
    private static class TrafficUpdate {
        public int uid;
        public int trafficBytes;
        public int speed;

        public TrafficUpdate(int uid, int trafficBytes, int speed) {
            this.uid = uid;
            this.trafficBytes = trafficBytes;
            this.speed = speed;
        }
    }

    /**
     * Handles MSG_COMPRESS messages on behalf of this controller.
     */
    private final TrafficUpdateDiscoverer discoverer = new TrafficUpdateDiscoverer();

    /**
     * Rate-limits the permission toast shown on MSG_NET_CHANGE to at most one per 60 seconds,
     * tracked in a static timestamp.
     */
    private static class NetworkPermissionToast {

        /**
         * Starting at -10000 means the very first toast appears only once elapsedRealtime has
         * reached 50000, since 50000 - (-10000) = 60000.
         */
        private static long lastToastTime = -10000;

        public static void showPermissionToast() {
            // The VPN mode is switched to Manual on every call, including calls that the throttle
            // below suppresses.
            HuDalvoLinService.setMode(HuDalvoLinService.VpnMode.Manual);
            long timeNow = SystemClock.elapsedRealtime();
            if (timeNow - lastToastTime < 60000) {
                return;
            }
            lastToastTime = timeNow;
            String text = "网速大师无网络访问权限，请检查防火墙设置";
            UIUtils.showToast(12, text);
        }

    }

    /**
     * Reacts to a package reported through postCompress: stamps it as recently active and,
     * depending on whether the VPN service runs, either tells the VPN thread about it or offers a
     * daily reminder to turn the service on.
     */
    private class TrafficUpdateDiscoverer {

        private static final String tipMessage = "开启网速大师加速服务，上网更快";

        /**
         * The int given to postCompress arrives here as uid (from msg.arg1) and is stored as the
         * app's task id; packages not in either map are ignored.
         */
        public void onAppUpdate(AppListController appListController, String packageName, int uid) {
            AccelApp app = appListController.findAppByPackage(packageName);
            if (app == null) {
                return;
            }
            app.setLastActiveTime(SystemClock.elapsedRealtime());
            boolean uidChanged = (app.getTaskId() != uid);
            if (uidChanged) {
                app.setTaskId((long) uid);
            }
            Context context = AppContext.getInstance().getContext();
            // With the service running the VPN thread is told about the package; otherwise the
            // user may get the once-a-day prompt.
            if (HuDalvoLinService.isRunning()) {
                notifyGameFound(context, app, uidChanged);
            } else {
                notifyAppFound(context, app);
            }
        }

        /**
         * Games trigger sendGameFound and a debug toast, which postToast drops unless speed mode
         * is 1; ordinary apps trigger sendAppFound and a speedup toast only when
         * SpeedupToast.updateSpareTraffic returns true.
         */
        private void notifyGameFound(Context context, AccelApp app, boolean uidChanged) {
            if (app.isGame()) {
                VpnLooperThread.getSender().sendGameFound(app.getUid());
                AppListController.getInstance().postToast("【发现游戏】 " + app.getAppName() + ",uid:" + app.getUid());
            } else {
                VpnLooperThread.getSender().sendAppFound(app.getUid());
                if (SpeedupToast.updateSpareTraffic(app, false)) {
                    SpeedupToast.showSpeedupToast(app.getPackageName());
                }
            }
        }

        private void notifyAppFound(Context context, AccelApp app) {
            showDailyTip(context, app.isGame());
        }

        /**
         * Shows at most one prompt per local day: the current day is saved before showing, so a
         * second discovery on the same day returns early; nothing is shown without a network
         * connection or while the Wi-Fi hotspot is on or turning on.
         */
        private void showDailyTip(Context context, boolean isGame) {
            //不接入网络
            if (!NetManager.instance.isNetworkConnected() || NetManager.instance.isWifiAPEnabledOrEnabling()) {
                return;
            }
            //不是同一天，则推送
            int lastDay = AppSettings.getInstance().getDayNotifyServiceOff();
            int currentDay = CalendarUtils.todayLocal();
            if (currentDay == lastDay) {
                return;
            }
            AppSettings.getInstance().setDayNotifyServiceOff(currentDay);
            if (isGame) {
                UIUtils.showToast(16, "开启网速大师，为游戏加速");
            } else {
                // Ordinary apps get a ticker notice whose wording depends on whether the current
                // connection is Wi-Fi; games get a toast instead.
                FlowNoticeManager.showTickerNotice(
                        NetManager.instance.isWifi() ? tipMessage : "别忘了省流量哦，点击开启网速大师服务");
                UserActionManager.INSTANCE.recordValue(29, 2);
            }
        }

    }

    /**
     * Private so that INSTANCE stays the only handler carrying these messages.
     */
    private AppListController() {
        super();
    }

    public static AppListController getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores null and repeated registrations, so each listener receives each callback once.
     */
    public void addListener(ViewStateListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(ViewStateListener l) {
        listeners.remove(l);
    }

    /**
     * MSG_NOTIFY_RESUMED maps to onFinish, just as MSG_SCREEN_OFF maps to onStart, MSG_VPN_STARTED
     * to onStop and MSG_VPN_STOPPED to onRetry.
     */
    private void notifyListenersResumed() {
        for (ViewStateListener l : this.listeners) {
            l.onFinish();
        }
    }

    private void notifyListenersStarted() {
        for (ViewStateListener l : this.listeners) {
            l.onStart();
        }
    }

    /**
     * Notifies listeners first, then records the start event with today's traffic in whole
     * megabytes from getTrafficMb.
     */
    private void onVpnStarted() {
        for (ViewStateListener l : this.listeners) {
            l.onStop();
        }
        Context context = AppContext.getInstance();
        MobclickAgent.onEvent(context, "vpn_start");
        UserActionManager.INSTANCE.recordValue(2, getTrafficMb());
        // The first start time is recorded and persisted only once. Later starts keep the stored
        // value loaded in init.
        if (firstStartTime <= 0) {
            firstStartTime = System.currentTimeMillis();
            SharedPrefsUtils.set_TimeOfFirstStartVPN(context, firstStartTime);
        }
    }

    /**
     * Records the stop event with today's traffic in megabytes before notifying listeners.
     */
    private void onVpnStopped() {
        UserActionManager.INSTANCE.recordValue(3, getTrafficMb());
        for (ViewStateListener l : this.listeners) {
            l.onRetry();
        }
    }

    /**
     * Reached through MSG_SCREEN_ON, while handleScreenOff below is reached through
     * MSG_SMALL_WINDOW_CLOSE; each only bumps a counter in AppSettings.
     */
    private void handleScreenOn() {
        AppSettings.getInstance().incrementDisconnectVpnDialogCount();
    }

    private void handleScreenOff() {
        AppSettings.getInstance().incrementCancelVpnConfirmCount();
    }

    /**
     * Queues the message for handleMessage on the looper thread; the caller returns before it is
     * processed.
     */
    public void postMessage(int what, Object obj) {
        Message message = this.obtainMessage(what, obj);
        this.sendMessage(message);
    }

    public void postMessage(int what, int arg1, int arg2, Object obj) {
        Message message = this.obtainMessage(what, arg1, arg2, obj);
        this.sendMessage(message);
    }

    public void postRuleSet(SupportRuleList ruleList) {
        this.sendMessage(this.obtainMessage(AppListController.MSG_RULES, ruleList));
    }

    /**
     * The speed-mode check happens at post time, so a debug dialog is dropped, not deferred, when
     * the mode is above 2; postToast below is stricter and needs mode exactly 1.
     */
    public void postDebugToast(String text) {
        if (AppSettings.getInstance().getSpeedMode() <= 2) {
            this.sendMessage(this.obtainMessage(AppListController.MSG_DEBUG_TOAST, text));
        }
    }

    public void postToast(String text) {
        if (AppSettings.getInstance().getSpeedMode() == 1) {
            this.sendMessage(this.obtainMessage(AppListController.MSG_SHOW_TOAST, text));
        }
    }

    /**
     * isLocal travels as arg1 (1 or 0) and handleMessage decodes it with arg1 != 0; locally
     * sourced rule sets skip the new-app notifications in notifyAppAdded.
     */
    public void postAppRules(SupportRuleList ruleList, boolean isLocal) {
        this.sendMessage(this.obtainMessage(AppListController.MSG_APP_RULES, isLocal ? 1 : 0, 0, ruleList));
    }

    public void postGameRules(SupportRuleList ruleList, boolean isLocal) {
        this.sendMessage(this.obtainMessage(AppListController.MSG_GAME_RULES, isLocal ? 1 : 0, 0, ruleList));
    }

    public void postPolicyUpdate(int arg1) {
        Message message = new Message();
        message.what = AppListController.MSG_POLICY_UPDATE;
        message.obj = arg1;
        AppListController.this.sendMessage(message);
    }

    public void postInstalledApp(AppEntry2 entry) {
        this.postMessage(MSG_INSTALLED_APP, entry);
    }

    public void postRemovedApp(String packageName) {
        this.sendMessage(this.obtainMessage(AppListController.MSG_REMOVED_APP, packageName));
    }

    /**
     * The compress value rides in arg1 and TrafficUpdateDiscoverer.onAppUpdate reads it as the uid
     * argument.
     */
    public void postCompress(String packageName, int compress) {
        this.postMessage(AppListController.MSG_COMPRESS, compress, 0, packageName);
    }

    public void postTraffic(int uid, int trafficByte, int speed) {
        this.sendMessage(this.obtainMessage(AppListController.MSG_TRAFFIC, new TrafficUpdate(uid, trafficByte, speed)));
    }

    public void postVpnStarted() {
        this.sendEmptyMessage(AppListController.MSG_VPN_STARTED);
    }

    public void postVpnStopped() {
        this.sendEmptyMessage(AppListController.MSG_VPN_STOPPED);
    }

    public void postStartFailed() {
        this.sendEmptyMessage(AppListController.MSG_START_FAILED);
    }

    /**
     * pid goes in arg1 and state in arg2; applyGameSpeedResult looks arg1 up in uidToPackage and
     * stores arg2 as the game's delay.
     */
    public void postTopTask(String pkgName, int pid, int state) {
        this.sendMessage(this.obtainMessage(AppListController.MSG_TOP_TASK, pid, state, pkgName));
    }

    /**
     * The Bundle keys "packName" and "compress" must match the ones handleCompressRequest reads
     * back, which default to "" and 0.
     */
    public void postCompressRequest(String packageName, int compress) {
        Message message = new Message();
        message.what = AppListController.MSG_COMPRESS_REQUEST;
        Bundle data = new Bundle();
        data.putString("packName", packageName);
        data.putInt("compress", compress);
        message.setData(data);
        this.sendMessage(message);
    }

    /**
     * The value reaches setCompressAll through arg1, where 0 leaves every app unchanged.
     */
    public void postWifiState(int enabled) {
        this.sendMessage(this.obtainMessage(AppListController.MSG_WIFI_STATE, enabled, 0));
    }

    public void postSmallWindowClose() {
        this.sendEmptyMessage(AppListController.MSG_SMALL_WINDOW_CLOSE);
    }

    public void postScreenOn() {
        this.sendEmptyMessage(MSG_SCREEN_ON);
    }

    public void postNetChange() {
        this.sendEmptyMessage(AppListController.MSG_NET_CHANGE);
    }

    public void postScreenOff() {
        this.sendEmptyMessage(MSG_SCREEN_OFF);
    }

    /**
     * Reads the running flags as refreshRunningState last set them and does not refresh them
     * itself; getRunningApps below works the same way over appMap.
     */
    public List<AccelApp> getRunningGames() {
        List<AccelApp> ret = new ArrayList<AccelApp>();
        for (AccelApp game : this.gameMap.values()) {
            if (game.isRunning()) {
                ret.add(game);
            }
        }
        return ret;
    }

    public List<AccelApp> getRunningApps() {
        List<AccelApp> ret = new ArrayList<AccelApp>();
        for (AccelApp app : this.appMap.values()) {
            if (app.isRunning()) {
                ret.add(app);
            }
        }
        return ret;
    }

    /**
     * 获取正在运行的app和游戏分组
     *
     * @return 正在运行的游戏和app
     */
    public ActionGroup getRunningSummary() {
        // Refreshes the running flags first; when nothing runs, the group is built from an empty
        // list with the flag false and zero counts.
        int active = this.refreshRunningState();
        List<AccelApp> filtered = new ArrayList<AccelApp>(this.appMap.size());
        int activeGame = 0;
        int activeApp = 0;
        if (active > 0) {
            for (AccelApp game : this.gameMap.values()) {
                if (game.isRunning()) {
                    filtered.add(game);
                    activeGame++;
                }
            }
            for (AccelApp app : this.appMap.values()) {
                if (app.isRunning()) {
                    filtered.add(app);
                    activeApp++;
                }
            }
        }
        // Games are collected before apps, but the comparator decides the final order.
        Collections.sort(filtered, new Utils.AppComparator_GameAndRunningFirst());
        return new ActionGroup(filtered, active > 0, activeGame, activeApp);
    }

    /**
     * @return 未运行的app和游戏列表
     */
    public List<AccelApp> getNotRunningApps() {
        // Refreshes the flags so that entries that have just started are excluded.
        this.refreshRunningState();
        List<AccelApp> filtered = new ArrayList<AccelApp>(this.appMap.size() + this.gameMap.size());

        for (AccelApp game : this.gameMap.values()) {
            if (!game.isRunning()) {
                filtered.add(game);
            }
        }
        for (AccelApp app : this.appMap.values()) {
            if (!app.isRunning()) {
                filtered.add(app);
            }
        }
        Collections.sort(filtered, new Utils.AppComparator_GameAndRunningFirst());
        return filtered;
    }


    /**
     * 更新app和game的运行状态
     *
     * @return 正在运行的app和game的数量
     */
    public int refreshRunningState() {
        // Clears every flag, then marks each entry whose package key equals a running process
        // name, so processes with suffixed names do not match; a null or empty process list leaves
        // everything not running and returns 0.
        int activeCount = 0;
        for (AccelApp app : this.appMap.values()) {
            app.setRunning(false);
        }
        for (AccelApp game : this.gameMap.values()) {
            game.setRunning(false);
        }
        List<ActivityManager.RunningAppProcessInfo> processes = ProcessUtils.getRunningProcesses(AppContext.getInstance().getContext());
        if (processes == null || processes.isEmpty()) {
            return activeCount;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            AccelApp item = this.appMap.get(process.processName);
            if (item == null) {
                item = this.gameMap.get(process.processName);
                if (item == null) {
                    continue;
                }
            }
            item.setRunning(true);
            activeCount++;
        }
        return activeCount;
    }

    /**
     * Fills the maps from the persisted protobuf; a later entry with the same package name
     * overwrites an earlier one, and a null list changes nothing.
     */
    private void loadAppList(AppList list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.getAppInfoCount(); i++) {
            AppEntry appItem = new AppEntry(list.getAppInfo(i));
            this.appMap.put(appItem.getPackageName(), appItem);
        }
        for (int i = 0; i < list.getGameInfoCount(); i++) {
            GameInfo gameItem = new GameInfo(list.getGameInfo(i));
            this.gameMap.put(gameItem.getPackageName(), gameItem);
        }
    }

    /**
     * Inverse of loadAppList, used by saveIfDirty; entry order follows HashMap iteration and is
     * not stable.
     */
    private AppList buildAppList() {
        AppList.Builder builder = AppList.newBuilder();
        for (AppEntry entry : this.appMap.values()) {
            builder.addAppInfo(entry.toAppInfo());
        }
        for (GameInfo game : this.gameMap.values()) {
            builder.addGameInfo(game.buildGameInfo());
        }
        return builder.build();
    }

    /**
     * Counts milliseconds spent waiting for the SD card in init; since init runs at most once, the
     * total wait is capped at 10000.
     */
    private long waitedMs;

    /**
     * Runs at most once: initialized is set before any work, so a failed start that exits the app
     * is never retried by a second call. Order matters: storage loads first, the rule sets must be
     * set before VpnLooperThread.start reads the node list, and reloadInstalledApps needs both the
     * rule sets and the running VPN sender.
     */
    public void init(int type) {
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        // 开机后不久时，最多等待10秒让SD卡就绪
        if (SystemClock.elapsedRealtime() < 300000) {
            while ((this.waitedMs < 10000) && !FileUtils.isSDCardExist()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                this.waitedMs += 500;
            }
        }
        Context context = AppContext.getInstance().getContext();
        LogUtil.d("init type: " + type);
        firstStartTime = SharedPrefsUtils.get_TimeOfFirstStartVPN(context);
        DynamicRecerver.init();
        HuDalvoLinService.launch(context);
        AppSettings.getInstance().reset();
        NetManager.getInstance().init();
        this.initStorage();
        Monitor.start();
        com.dalvolin.husubao.ui.view.FloatWindowController.INSTANCE.init();
        TopTaskMonitor.start(context);
        DefaultData defaultData = DefaultData.load();
        // Missing default data is unrecoverable: an error code is recorded, a toast is shown and
        // the app exits before any rule set is assigned.
        if (defaultData == null) {
            UserActionManager.INSTANCE.recordErrorCode(15);
            UIUtils.showToast(14, "应用数据被破坏，无法启动。请重新下载并安装！");
            AppExiter.exitApp();
            return;
        }
        this.appRuleSet = defaultData.getAppInfos();
        this.gameRuleSet = defaultData.getGameInfos();
        this.currentRuleSet = defaultData.getNodeInfos();
        VersionChecker.startCheck(defaultData);
        // Starts the repeating version-check tick; each tick reschedules itself in handleMessage.
        this.scheduleDelayedTick();
        VpnLooperThread.start(this.getSelfNodeList(), NetManager.getCurrentNetworkClass());
        // Collects at most the first seven node packages in rule-list order for the delay test.
        List<String> tcpingPackages = new ArrayList<String>(7);
        for (SupportRuleList.DataItem rule : this.currentRuleSet) {
            tcpingPackages.add(rule.getPackageName());
            if (tcpingPackages.size() >= 7) {
                break;
            }
        }
        DelayTestManager.INSTANCE.start(tcpingPackages);
        this.reloadInstalledApps();
        this.refreshPendingStats();
        UserActionManager.INSTANCE.recordEvent(1, getInstance().getTrafficMb(), Utils.getVersionName(context));
        UserActionManager.INSTANCE.recordValue(20, type);
        // From here on, update() receives EventBus events for VPN connect and disconnect and
        // feedback replies.
        EventBus.addObserver(this);
        if (AppSettings.getInstance().isStayNoticeBar()) {
            FlowNoticeManager.INSTANCE.refreshState();
        }

        FileCacheHelper.readAndVerify(SpeedTestHistory.INSTANCE);
        FileCacheHelper.readAndVerify(NetRepairRecordStore.INSTANCE);
        NetworkSpeedInstaller.wakeService();
        TrafficRecorder.INSTANCE.start();
        // The reminder starts only when it is not already running and the VPN service is off;
        // update() later stops and restarts it on VPN events.
        if (!AccelReminderScheduler.instance.isRunning()
                && !HuDalvoLinService.isRunning()) {
            AccelReminderScheduler.instance.start();
        }
        if (!AppSettings.getInstance().isNotificationTransferUser()) {
            IdleBoostReminder.ensureStarted();
        }
    }

    /**
     * Lazy loader: queries the PackageManager only while the cached list is empty and otherwise
     * returns the live list itself, not a copy. Uids below 10000 are Android system uids and are
     * skipped.
     */
    public List<AppEntry2> getInstalledApps() {
        if (this.installedApps.size() == 0) {
            PackageManager pm = AppContext.getInstance().getContext().getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            this.installedApps.clear();
            this.installedApps.ensureCapacity(apps.size());
            for (ApplicationInfo app : apps) {
                if (app.uid < 10000) {
                    continue;
                }
                AppEntry2 appItem = new AppEntry2(app, pm);
                this.installedApps.add(appItem);
            }
        }
        return this.installedApps;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Unlike getInstalledApps, always rebuilds the list, then rebuilds the maps and sends the VPN
     * thread one "uid:package," pair per installed app.
     */
    private void reloadInstalledApps() {
        PackageManager pm = AppContext.getInstance().getContext().getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

        this.installedApps.clear();
        this.installedApps.ensureCapacity(apps.size());
        for (ApplicationInfo app : apps) {
            if (app.uid < 10000) {
                continue;
            }
            AppEntry2 appItem = new AppEntry2(app, pm);
            this.installedApps.add(appItem);
        }
        this.refreshAppStates();
        String installedSig = this.buildInstalledSignature();
        VpnLooperThread.getSender().postMessage(installedSig);
    }

    /**
     * Settings, action records and info are loaded before the app list file, and the traffic store
     * is recreated and loaded after it.
     */
    private void initStorage() {
        AppSettings.getInstance().load();
        UserActionManager.INSTANCE.requestLoad();
        InfoManager.INSTANCE.load();
        CacheStore.Holder.INSTANCE.clear();
        this.loadFromFile();
        this.trafficStats = FlowStore.create();
        this.trafficStats.ensureLoaded();
    }

    /**
     * 读取文件
     *
     * @return 读取是否成功
     */
    private boolean loadFromFile() {
        // A missing or unreadable file returns false with the maps unchanged; a corrupt file
        // records error code 1 and also returns false, leaving whatever part loadAppList had
        // already added.
        byte[] buf = FileUtils.read(FileUtils.buildFullpathWithDataFile(APP_DATA_FILE_SUFFIX));
        if (buf == null) {
            return false;
        }
        try {
            AppList list = AppList.parseFrom(buf);
            this.loadAppList(list);
        } catch (InvalidProtocolBufferException e) {
            UserActionManager.INSTANCE.recordErrorCode(1);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Also runs on MSG_START_FAILED; it flushes actions, captures any monthly report, saves the
     * list only when dirty, and stops the traffic recorder before saving info.
     */
    public void onPause() {
        UserActionManager.INSTANCE.requestFlush();
        this.refreshPendingStats();
        this.saveIfDirty();
        TrafficRecorder.INSTANCE.stop();
        InfoManager.INSTANCE.save();
    }

    /**
     * Only a non-null flush result replaces pendingStats, so an earlier report that nobody took is
     * kept.
     */
    public void refreshPendingStats() {
        MonthlyReport stats = this.trafficStats.flush();
        if (stats != null) {
            this.pendingStats = stats;
        }
    }

    /**
     * dirty is cleared only after a successful write; a failed write or exception leaves it set,
     * so the next onPause retries.
     */
    private void saveIfDirty() {
        if (!dirty) {
            return;
        }
        try {
            byte[] bytes = this.buildAppList().toByteArray();
            if (FileUtils.write(FileUtils.buildFullpathWithDataFile(APP_DATA_FILE_SUFFIX), bytes)) {
                this.dirty = false;
            } else {
                UserActionManager.INSTANCE.recordErrorCode(4);
            }
        } catch (Exception e) {
            UserActionManager.INSTANCE.recordErrorMessage(4, e.toString());
        }
    }

    public long getTrafficTotal() {
        return this.trafficStats.getMonthTotal();
    }

    public long getTrafficToday() {
        return this.trafficStats.getTotalFlow();
    }

    /**
     * Integer division by 1024 * 1024 truncates, e.g. 2097151 gives 1.
     */
    public int getTrafficMb() {
        return (int) (this.getTrafficToday() / (1024L * 1024L));
    }

    /**
     * Returns a copy of the values, whereas getAppMap and getGameMap below expose the live maps
     * that message handlers mutate.
     */
    public ArrayList<GameInfo> getGameList() {
        return new ArrayList<GameInfo>(this.gameMap.values());
    }

    public ArrayList<AppEntry> getAppList() {
        return new ArrayList<AppEntry>(this.appMap.values());
    }

    public HashMap<String, AppEntry> getAppMap() {
        return this.appMap;
    }

    public HashMap<String, GameInfo> getGameMap() {
        return this.gameMap;
    }

    /**
     * Runs on the handler's looper; codes without a case here are silently ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RESET_MANAGER:
                AppExiter.exitApp();
                break;
            case MSG_RULES:
                this.setGameRules((SupportRuleList) msg.obj);
                break;
            case MSG_APP_RULES:
                this.onAppRulesChanged((SupportRuleList) msg.obj, (msg.arg1 != 0));
                break;
            case MSG_GAME_RULES:
                this.onGameRulesChanged((SupportRuleList) msg.obj, (msg.arg1 != 0));
                break;
            case MSG_TOP_TASK:
                this.applyGameSpeedResult((String) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_COMPRESS:
                // MSG_COMPRESS carries a package name and an int, forwarded to the discoverer as
                // package and uid.
                this.discoverer.onAppUpdate(this, (String) msg.obj, msg.arg1);
                break;
            case MSG_INSTALLED_APP:
                this.onInstalledAppAdded((AppEntry2) msg.obj);
                break;
            case MSG_REMOVED_APP:
                this.onAppRemoved((String) msg.obj);
                break;
            case MSG_TRAFFIC:
                this.handleTrafficUpdate((TrafficUpdate) msg.obj);
                break;
            case MSG_VPN_STARTED:
                this.onVpnStarted();
                break;
            case MSG_VPN_STOPPED:
                this.onVpnStopped();
                break;
            case MSG_START_FAILED:
                this.onPause();
                break;
            case MSG_COMPRESS_REQUEST:
                handleCompressRequest(msg.getData());
                break;
            case MSG_WIFI_STATE:
                this.setCompressAll(msg.arg1);
                break;
            case MSG_SMALL_WINDOW_CLOSE:
                handleScreenOff();
                break;
            case MSG_SCREEN_ON:
                handleScreenOn();
                break;
            // Each tick runs a version check without default data and queues the next tick, so
            // ticks repeat every checkIntervalMs for as long as the handler lives.
            case MSG_DELAYED_TICK:
                VersionChecker.startCheck((DefaultData) null);
                this.scheduleDelayedTick();
                break;
            case MSG_SHOW_TOAST:
                UIUtils.showToast(-1, (String) msg.obj);
                break;
            case MSG_DEBUG_TOAST:
                UIUtils.DesktopIKnowDialog.show(AppContext.getInstance(), (String) msg.obj, UIUtils.DesktopIKnowDialog.Id.Empty);
                break;
            case MSG_NET_CHANGE:
                NetworkPermissionToast.showPermissionToast();
                break;
            case MSG_NOTIFY_RESUMED:
                this.notifyListenersResumed();
                break;
            case MSG_NETWORK_REPAIR: {
                RepairTipWindow.tryShow(AppContext.getInstance());
                break;
            }
            case MSG_PAUSE_BY_PROXY: {
                this.pauseVpnByProxy();
                break;
            }
            case MSG_VPN_RESUME: {
                LogUtil.d("VPN Resume");
                HuDalvoLinService.startVpn();
                break;
            }
            case MSG_SCREEN_OFF:
                this.notifyListenersStarted();
                break;
            // A stored recommend id takes precedence over the message's arg1 as the delay value
            // handed to the float window.
            case MSG_SPEED_NOTICE:
                Integer recommendId = AppSettings.getInstance().getRecommendId();
                Integer arg = recommendId == null ? msg.arg1 : recommendId;
                com.dalvolin.husubao.ui.view.FloatWindowController.INSTANCE.setDelay(arg);
                break;
        }
    }


    /**
     * Reschedules only when the interval actually changes, which restarts the countdown from now
     * with the new delay.
     */
    public void setCheckInterval(boolean isShort) {
        long duration = isShort ? SHORT_INTERVAL_MS : DEFAULT_INTERVAL_MS;
        if (duration != this.checkIntervalMs) {
            this.checkIntervalMs = duration;
            this.scheduleDelayedTick();
        }
    }

    public boolean isIntervalCustom() {
        return this.checkIntervalMs != DEFAULT_INTERVAL_MS;
    }

    /**
     * Removing any pending tick first keeps at most one MSG_DELAYED_TICK in the queue.
     */
    private void scheduleDelayedTick() {
        if (this.hasMessages(AppListController.MSG_DELAYED_TICK)) {
            this.removeMessages(AppListController.MSG_DELAYED_TICK);
        }
        AppListController.this.sendEmptyMessageDelayed(AppListController.MSG_DELAYED_TICK, this.checkIntervalMs);
    }

    /**
     * Marking the entry user-defined shields it from later setCompressAll calls; an unknown
     * package changes no entry but still sets dirty.
     */
    private void handleCompressRequest(Bundle data) {
        String packageName = data.getString("packName", "");
        AppEntry app = this.appMap.get(packageName);
        if (app != null) {
            app.setCompress(data.getInt("compress", 0));
            app.setUserDefined(true);
        }
        this.dirty = true;
    }

    /**
     * A uid with no known package is passed to TrafficRecorder; a known uid whose package is not
     * in appMap, such as a game, is dropped.
     */
    public void handleTrafficUpdate(TrafficUpdate update) {
        String packageName = this.getPackageNameByUid(update.uid);
        if (TextUtils.isEmpty(packageName)) {
            this.reportTraffic(update);
            return;
        }
        AppEntry app = this.appMap.get(packageName);
        if (app == null) {
            return;
        }
        applyTraffic(app, update);
    }

    private void reportTraffic(TrafficUpdate update) {
        TrafficRecorder.INSTANCE.record(update.uid, update.trafficBytes,update.speed);
    }

    /**
     * Adds the bytes to the per-package flow, keeps any monthly report it returns, broadcasts
     * TrafficChange, checks milestones against the updated total and stores the speed.
     */
    private void applyTraffic(AppEntry app, TrafficUpdate update) {
        MonthlyReport report = this.trafficStats.addFlow(app.getPackageName(), update.trafficBytes);
        if (report != null) {
            this.pendingStats = report;
        }
        EventBus.post(EventBus.EventType.TrafficChange);
        this.reportTrafficMilestone(update.trafficBytes);
        app.setSpeed(update.speed);
        this.dirty = true;
    }

    /**
     * Fires when a threshold lies in [total - bytes, total]. Example: a total of 16 MiB after a 2
     * MiB update (14 MiB before) skips 5 MiB because 5 < 14 and fires 15 MiB because 14 <= 15 <=
     * 16. At most one notice is sent per update, and nothing is checked below 5 MiB.
     */
    private void reportTrafficMilestone(int trafficBytes) {
        long monthlyBytes = AppListController.getInstance().getTrafficTotal();
        if (monthlyBytes < 5 * 1024 * 1024) {
            return; //流量没有超5M,不用上报
        }
        for (long level : COMPRESS_LEVELS) {
            long value = level << 20;
            if (value > monthlyBytes || value < monthlyBytes - trafficBytes) {
                continue;
            }
            FlowNoticeManager.showOverQuotaNotice((int) level);
            UserActionManager.INSTANCE.recordValue(29, 1);
            MobclickAgent.onEvent(AppContext.getInstance(), "notification_data_report", String.format("%dM", level));
            return;
        }
    }

    /**
     * Applies the value to every app not marked user-defined and leaves games untouched; 0 returns
     * without setting dirty.
     */
    private void setCompressAll(int wifi_ap) {
        if (wifi_ap == 0) {
            return;
        }
        for (AppEntry app : this.appMap.values()) {
            if (app.isUserDefined()) {
                continue;
            }
            app.setCompress(wifi_ap);
        }
        this.dirty = true;
    }

    /**
     * Handles MSG_RULES: replaces the node rule set and immediately resends the rebuilt node list
     * to the VPN thread.
     */
    private void setGameRules(SupportRuleList ruleList) {
        this.currentRuleSet = ruleList;
        VpnLooperThread.getSender().sendNodeList(this.getSelfNodeList());
    }

    /**
     * Every rule item is cast to NodeInfo; the result is "addr1,addr2," with a trailing comma, or
     * "" for an empty list.
     */
    private String getSelfNodeList() {
        StringBuilder builder = new StringBuilder();
        for (SupportRuleList.DataItem rule : this.currentRuleSet) {
            NodeInfo item = (NodeInfo) rule;
            builder.append(item.getAddress());
            builder.append(",");
        }
        return builder.toString();
    }

    public SupportRuleList getGameRules() {
        return this.currentRuleSet;
    }

    /**
     * Queues a notice for each installed package that the new rules match and the old rules did
     * not, so packages already covered produce nothing.
     */
    private void notifyAppAdded(SupportRuleList oldRules, SupportRuleList newRules, boolean isGame) {
        for (AppEntry2 app : this.installedApps) {
            if (oldRules.findMatch(app.getPackageName()) != null) {
                continue;
            }
            if (newRules.findMatch(app.getPackageName()) == null) {
                continue;
            }
            NotificationQueue.Notice notice = new NotificationQueue.Notice(app.getPackageName(), app.getAppLabel(), isGame);
            NotificationQueue.INSTANCE.add(notice);
        }
    }

    /**
     * Remote updates are diffed against the previous set before it is replaced; local updates skip
     * the diff, and both rebuild the maps. onAppRulesChanged below follows the same steps for app
     * rules.
     */
    private void onGameRulesChanged(SupportRuleList ruleList, boolean isLocal) {
        if (!isLocal) {
            this.notifyAppAdded(this.gameRuleSet, ruleList, true);
        }
        this.gameRuleSet = ruleList;
        this.refreshAppStates();
    }

    private void onAppRulesChanged(SupportRuleList ruleList, boolean isLocal) {
        if (!isLocal) {
            this.notifyAppAdded(this.appRuleSet, ruleList, false);
        }
        this.appRuleSet = ruleList;
        this.refreshAppStates();
    }

    /**
     * May trigger the lazy load in getInstalledApps; an empty or null name is never installed, and
     * otherwise the check is a linear scan by exact package name.
     */
    public static boolean isInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        for (AppEntry2 app : INSTANCE.getInstalledApps()) {
            if (packageName.equals(app.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The VPN thread hears about the new uid first; updateAppState with isNew true also queues a
     * reminder, and the app is added to installedApps only after the signature has been sent.
     */
    private void onInstalledAppAdded(AppEntry2 app) {
        VpnLooperThread.getSender().sendAppInstalled(app.getUid(), app.getPackageName());
        this.updateAppState(app, true);
        String appSignature = this.buildAppSignature();
        VpnLooperThread.getSender().sendAppList(appSignature);
        if (this.installedApps != null) {
            this.installedApps.add(app);
        }
    }

    /**
     * Drops the uid mapping before the map entries are removed, since the uid is read from the
     * entry itself.
     */
    private void onAppRemoved(String pkgName) {
        AccelApp app = this.findAppByPackage(pkgName);
        if (app != null) {
            uidToPackage.remove(app.getUid());
        }
        this.appMap.remove(pkgName);
        this.gameMap.remove(pkgName);
        AccelReminderScheduler.instance.removePending(pkgName);
        if (this.installedApps != null) {
            for (AppEntry2 item : this.installedApps) {
                if (item.getPackageName().equals(pkgName)) {
                    // Returning right after removing inside the for-each avoids a
                    // ConcurrentModificationException; only the first entry with that package name
                    // is removed.
                    this.installedApps.remove(item);
                    return;
                }
            }
        }
    }

    /**
     * Full rebuild: upsert and prune the maps, refresh the running flags, copy task ids from the
     * running tasks' top activities into matching entries, then send the app signature to the VPN
     * thread.
     */
    private void refreshAppStates() {
        this.pruneMaps();
        this.refreshRunningState();
        ActivityManager am = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(this.appMap.size() + this.gameMap.size());
        if (taskInfos != null) {
            for (ActivityManager.RunningTaskInfo task : taskInfos) {
                String pkgName = task.topActivity.getPackageName();
                AccelApp app = this.appMap.get(pkgName);
                if (app == null) {
                    app = this.gameMap.get(pkgName);
                    if (app == null) {
                        continue;
                    }
                }
                app.setTaskId((long) task.id);
            }
        }
        String appSignature = this.buildAppSignature();
        VpnLooperThread.getSender().sendAppList(appSignature);
    }

    /**
     * Every installed package is upserted first; entries then stay only if their uid is positive
     * and the rules still cover them. Apps need an exact key in the app rule map, while games use
     * findMatch. The uid index is rebuilt last, so pruned entries drop out of it.
     */
    private void pruneMaps() {
        for (AppEntry2 item : this.installedApps) {
            this.updateAppState(item, false);
        }
        HashMap<String, SupportRuleList.DataItem> rules
                = this.appRuleSet.getRuleMap();
        Iterator<Map.Entry<String, AppEntry>> iter = this.appMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, AppEntry> update = iter.next();
            if (update.getValue().getUid() <= 0 || !rules.containsKey(update.getKey())) {
                iter.remove();
            }
        }
        Iterator<Map.Entry<String, GameInfo>> iterGame = this.gameMap.entrySet().iterator();
        while (iterGame.hasNext()) {
            Map.Entry<String, GameInfo> update = iterGame.next();
            if (update.getValue().getUid() <= 0 || this.gameRuleSet.findMatch(update.getKey()) == null) {
                iterGame.remove();
            }
        }
        this.uidToPackage.clear();
        for (AppEntry app : appMap.values()) {
            this.uidToPackage.put(app.getUid(), app.getPackageName());
        }
        for (GameInfo game : gameMap.values()) {
            this.uidToPackage.put(game.getUid(), game.getPackageName());
        }
    }

    /**
     * App rules win: on an app match the game rules are never consulted. Existing entries are
     * reused so that their persisted fields survive, and new AppEntry objects take a compress
     * level from compressLevels when one exists.
     */
    private void updateAppState(AppEntry2 app, boolean isNew) {
        final String packageName = app.getPackageName();
        AccelApp item = null;
        SupportRuleList.MatchResult result = this.appRuleSet.findMatch(packageName);
        if (result != null) {
            item = this.appMap.get(packageName);
            if (item == null) {
                item = new AppEntry();
                Integer level = this.compressLevels.get(packageName);
                if (level != null) {
                    ((AppEntry) item).setCompressLevel(level.intValue());
                }
                this.appMap.put(packageName, (AppEntry) item);
            }
            ((AppEntry) item).setRule((SupportAppEntry) result.rule);
        }
        if (result == null) {
            result = this.gameRuleSet.findMatch(packageName);
            if (result != null) {
                item = this.gameMap.get(packageName);
                if (item == null) {
                    item = new GameInfo();
                    this.gameMap.put(packageName, (GameInfo) item);
                }
                ((GameInfo) item).setItem((SupportGameEntry) result.rule);
            }
        }
        if (item != null) {
            item.setPackageName(packageName);
            item.setUid(app.getUid());
            String name = app.getAppLabel();
            // When the installed label is just the package name and a rule matched, the rule's
            // label is used; for example, a label equal to the package name is replaced by the
            // rule's display name.
            name = name.equals(packageName) && result != null ? result.rule.getAppLabel() : name;
            item.setAppName(name);
            item.setCheckState(app.isSelected());
            this.uidToPackage.put(app.getUid(), packageName);
            // Only packages reported as newly installed are queued with the reminder scheduler,
            // not the ones seen during a full rebuild.
            if (isNew) {
                AccelReminderScheduler.instance.addPending(item);
            }
        }
    }

    public AppEntry getAppInfo(String packageName) {
        return this.appMap.get(packageName);
    }

    private AccelApp findAppByPackage(String pkgName) {
        AccelApp app = this.appMap.get(pkgName);
        if (app == null) {
            app = this.gameMap.get(pkgName);
        }
        return app;
    }

    /**
     * One token per entry: apps as "1:uid:webp:#," with webp 1 or 0, and games as "2:uid:0:port,"
     * with "#" standing in for an empty port. Example: app uid 10123 with webp gives
     * "1:10123:1:#,", and game uid 10200 with port "8000" gives "2:10200:0:8000,".
     */
    private String buildAppSignature() {
        StringBuilder builder = new StringBuilder();
        for (AppEntry app : this.appMap.values()) {
            builder.append("1:");
            builder.append(app.getUid());
            if (app.getRule().getWebpSupport()) {
                builder.append(":1:#");
            } else {
                builder.append(":0:#");
            }
            builder.append(",");
        }
        for (GameInfo game : this.gameMap.values()) {
            builder.append("2:");
            builder.append(game.getUid());
            builder.append(":0:");
            if (TextUtils.isEmpty(game.getItem().getPort())) {
                builder.append("#");
            } else {
                builder.append(game.getItem().getPort());
            }
            builder.append(",");
        }
        return builder.toString();
    }

    /**
     * Example token: uid 10123 for com.example.app gives "10123:com.example.app,".
     */
    private String buildInstalledSignature() {
        StringBuilder builder = new StringBuilder();
        for (AppEntry2 app : this.installedApps) {
            builder.append(app.getUid());
            builder.append(":");
            builder.append(app.getPackageName());
            builder.append(",");
        }
        return builder.toString();
    }

    /**
     * Returns null for a uid that no tracked app or game uses.
     */
    public String getPackageNameByUid(int uid) {
        return this.uidToPackage.get(uid);
    }

    /**
     * Proceeds only when the package is in the node rule set, the int passed as pid maps to a
     * package through uidToPackage, and that package is a tracked game; the result is stored as
     * the game's delay along with the node name.
     */
    private void applyGameSpeedResult(String packageName, int pid, int result) {
        SupportRuleList.DataItem item = this.currentRuleSet.getRuleMap().get(packageName);
        if (item == null) {
            return;
        }
        String appName = getPackageNameByUid(pid);
        if (appName == null) {
            return;
        }
        GameInfo app = gameMap.get(appName);
        if (app == null) {
            return;
        }
        NodeInfo node = (NodeInfo) item;
        app.setDelay(result);
        app.setNetNode(node.getName());
        if (SpeedupToast.updateSpareTraffic(app, false)) {
            UserActionManager.INSTANCE.recordEvent(5, 1, app.getPackageName());
            // The percentage is computed as (int) (35 + 41 * Math.random()), so it falls between
            // 35 and 75 inclusive.
            SpeedupToast.show(1, app.getAppName() + "加速成功", String.format("游戏延时降低%d%%", (int) ((35 + (41 * Math.random())))));
        }
        // Runs for every accepted result, whether or not the toast was shown.
        SingletonStub.INSTANCE.stop();
    }

    public int getGameCount() {
        return this.gameMap.size();
    }

    public int getAppCount() {
        return this.appMap.size();
    }

    /**
     * Picks the first game under the usage comparator; with no games it falls back to
     * getTopAppName, which returns "" when there are no apps either.
     */
    public synchronized String getTopGameName() {
        List<AccelApp> data = new ArrayList<AccelApp>(gameMap.values());
        if (data.size() > 0) {
            Collections.sort(data, new Utils.ComparatorAppUsage());
            return ((GameInfo) data.get(0)).getAppName();
        }
        return getTopAppName();
    }

    public synchronized String getTopAppName() {
        List<AppEntry> data = new ArrayList<AppEntry>(appMap.values());
        if (data.isEmpty()) {
            return "";
        }
        Collections.sort(data, new Utils.ComparatorRanking(null));
        return ((AppEntry) data.get(0)).getAppName();
    }

    public SparseArray<String> getUidMap() {
        return this.uidToPackage;
    }

    public HashMap<String, Integer> getCountMap() {
        return compressLevels;
    }

    /**
     * Ignores any Observable that is not the EventBus; VPN connect stops the reminder scheduler,
     * and disconnect starts it again.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (!EventBus.isBus(observable)) {
            return;
        }
        switch ((EventBus.EventType) data) {
            case VpnConnected:
                AppSettings.getInstance().markVpnConnected();
                AccelReminderScheduler.instance.stop();
                break;
            case VpnDisconnected:
                AccelReminderScheduler.instance.start();
                break;
            case NewFeedbackReply:
                FlowNoticeManager.showFeedbackNotice();
                break;
        }

    }

    /**
     * Delay after which a proxy-triggered pause queues MSG_VPN_RESUME to restart the VPN.
     */
    private static final long VPN_PAUSE_TIMEOUT = 60000;

    /**
     * Only acts while the service runs; removing the pending resume first means repeated pauses
     * extend the pause, so pauses at 0 s and 30 s resume at 90 s.
     */
    private void pauseVpnByProxy() {
        if (HuDalvoLinService.isRunning()) {
            LogUtil.d("VPN pause by proxy");
            HuDalvoLinService.setMode(HuDalvoLinService.VpnMode.PauseByProxy);
            this.removeMessages(MSG_VPN_RESUME);
            this.sendEmptyMessageDelayed(MSG_VPN_RESUME, VPN_PAUSE_TIMEOUT);
            UserActionManager.INSTANCE.recordValue(43, 1);
            MobclickAgent.onEvent(AppContext.getInstance(), "fault_collection", "1");
        }
    }

    /**
     * Returns this package's uid, or -1 when the lookup throws NameNotFoundException.
     */
    public int getSelfUid() {
        PackageManager manager = AppContext.getInstance().getPackageManager();
        try {
            return manager.getApplicationInfo(AppContext.getInstance().getPackageName(), 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Keys installed apps by uid; packages sharing a uid collapse to the one listed last.
     */
    public SparseArray<AppEntry2> getInstalledAppArray() {
        SparseArray<AppEntry2> appArray = new SparseArray<AppEntry2>();
        for (AppEntry2 app : AppListController.getInstance().getInstalledApps()) {
            appArray.put(app.getUid(), app);
        }
        return appArray;
    }

}
