/*
 * Collects user action records, saves them with usage counters to a protobuf data file and uploads
 * them in batches, with all message handling on one HandlerThread. Construction queues a load. A
 * load that actually reads starts a tick that repeats every minute: it records the daily switch
 * state, refreshes the connected seconds and uploads when the network allows. Flush and quit
 * messages save the file. The record methods change the store on the caller's thread, and the
 * dirty flag tells save whether the file is stale. A network change to Wi-Fi pulls the next tick
 * forward.
 */
package com.dalvolin.husubao.upload;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.dalvolin.husubao.DynamicRecerver;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.VersionChecker;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.FileUtils;
import com.dalvolin.husubao.utils.Utils;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

/**
 * 用户行为记录管理类。
 */
public class UserActionManager extends Handler implements Observer {

    //<editor-fold desc="其它属性字段..">
    private static final String FILE_SUFFIX = ".ua.data";
    //</editor-fold>

    //<editor-fold desc="与消息处理相关..">
    private static final int MSG_TICK = 2;
    private static final int MSG_QUIT = 4;
    private static final int MSG_FLUSH = 5;
    private static final int MSG_LOAD = 6;
    //</editor-fold>

    //<editor-fold desc="时间间隔、各种限制..">
    private static final long TICK_INTERVAL_MS = 60 * 1000L;
    /**
     * Uploads over 3G wait at least 30 minutes since the last successful upload; Wi-Fi has no such
     * wait.
     */
    private static final long MIN_3G_INTERVAL_MS = 30 * 60 * 1000L;
    private static final int MAX_BATCH_SIZE = 200;
    //</editor-fold>

    // bits of the reported switch state
    private static final int FLAG_BOOT = 1;
    /**
     * These bits are OR-ed into the daily switch-state value in the tick handler.
     */
    private static final int FLAG_STAY_NOTICE_BAR = 4;
    private static final int FLAG_SHOW_FLOAT_WINDOW = 8;
    private static final int FLAG_LOCK_SCREEN_FLOW = 32;

    public static UserActionManager INSTANCE = new UserActionManager();

    /**
     * Set before the file is read, so a file that fails to parse is not read again in this
     * process.
     */
    private boolean loaded;
    /**
     * True when the store or counters differ from the file; save writes only then and clears it
     * only after a successful write.
     */
    private boolean dirty;
    private long lastReportTime;
    private int lastReportDay;
    private int serviceSeconds;
    /**
     * serviceSeconds is the total restored from the file, and pendingSeconds is the latest
     * connected-seconds reading. save writes their sum: 100 loaded plus a reading of 40 gives 140,
     * and a later reading of 90 gives 190, not 230.
     */
    private int pendingSeconds;
    private int lastSwitchDay;
    private final ActionQueue store;

    // 禁止外部创建本对象
    private UserActionManager() {
        // The Handler is bound to a looper thread of its own, so every message, and with it every
        // load, save and upload, runs there.
        super(createThread().getLooper());
        this.store = new ActionQueue();
        // Queued before observing the bus, so a tick caused by an early network change is handled
        // after the load.
        sendEmptyMessage(MSG_LOAD);
        EventBus.addObserver(this);
    }

    private static HandlerThread createThread() {
        HandlerThread thread = new HandlerThread("UserActionManager");
        thread.start();
        return thread;
    }

    private static String getFilePath() {
        return FileUtils.buildFullpathWithDataFile(FILE_SUFFIX);
    }

    /**
     * Quit is queued behind any pending messages, then the caller waits up to timeoutMS for the
     * looper thread; per Thread.join, a timeout of 0 waits with no limit.
     */
    public void stopAndWait(int timeoutMS) {
        sendEmptyMessage(MSG_QUIT);
        try {
            Thread thread = this.getLooper().getThread();
            if (thread != null) {
                thread.join(timeoutMS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing happens until external media is mounted, and MSG_TICK is first posted only at the
     * end of this method. So if media is missing at construction, requestLoad or a later save must
     * run it again before ticking begins.
     */
    private void load() {
        if (this.loaded) {
            return;
        }
        if (!DynamicRecerver.doesMediaMounted()) {
            return;
        }
        this.loaded = true;
        byte[] bytes = FileUtils.read(getFilePath());
        if (bytes != null) {
            try {
                Data.UserActionList list = Data.UserActionList.parseFrom(bytes);
                store.addActionList(list);
                this.lastReportDay = list.getLastReportDay();
                this.lastSwitchDay = list.getLastReportSwitchStateDay();
                this.serviceSeconds = list.getServiceTotalSeconds();
            } catch (Exception e) {
                // A parse failure is stored as a new error action with code 3 instead of being
                // thrown.
                UserActionManager.INSTANCE.recordErrorMessage(3, e.toString());
            }
        }
        sendEmptyMessage(MSG_TICK);
    }

    /**
     * 让消息线程执行加载
     */
    public void requestLoad() {
        sendEmptyMessage(MSG_LOAD);
    }

    /**
     * 快速刷入
     */
    private void save() {
        if (!this.dirty) {
            return;
        }
        if (!DynamicRecerver.doesMediaMounted()) {
            return;
        }
        // Loads first, so records already on disk are read into the store before the file is
        // rewritten rather than being overwritten.
        if (!this.loaded) {
            load();
        }
        if (!this.loaded) {
            return;
        }
        try {
            Data.UserActionList.Builder builder = Data.UserActionList.newBuilder();
            this.store.fillActionList(builder);
            builder.setLastReportDay(this.lastReportDay);
            builder.setLastReportSwitchStateDay(this.lastSwitchDay);
            builder.setServiceTotalSeconds(this.serviceSeconds + this.pendingSeconds);
            Data.UserActionList list = builder.build();
            if (FileUtils.write(getFilePath(), list.toByteArray())) {
                // After a failed write, dirty stays set and the next save tries again.
                this.dirty = false;
            }
        } catch (Exception e) {
            // Recording the error adds an action, which marks dirty again for the next save.
            recordErrorMessage(6, e.toString());
        }
    }

    /**
     * 让消息线程存盘
     */
    public void requestFlush() {
        sendEmptyMessage(MSG_FLUSH);
    }

    /**
     * 添加一个用户行为记录
     */
    public void addAction(UserActionRecord action) {
        // Runs on the caller's thread, not through a message; the record reaches the file only at
        // a later save.
        this.store.addGroup(action);
        this.dirty = true;
    }

    /**
     * 仅提供行为码
     *
     * @param code 行为码
     */
    public void recordError(int code) {
        recordValue(code, 0);
    }

    public void recordValue(int code, int intParam) {
        recordEvent(code, intParam, null);
    }

    public void recordText(int code, String strParam) {
        recordEvent(code, 0, strParam);
    }

    public void recordEvent(int code, int intParam, String strParam) {
        addAction(new UserActionRecord(code, intParam, strParam));
    }

    private void appendActions(Collection<UserActionRecord> group) {
        this.store.addGroups(group);
        this.dirty = true;
    }

    public void recordErrorCode(int code) {
        recordErrorMessage(code, null);
    }

    public void recordErrorMessage(int code, String strParam) {
        recordEvent(UserActionRecord.ACTION_ERROR, code, strParam);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (EventBus.isBus(observable)) {
            EventBus.EventType eventType = (EventBus.EventType) data;
            if (eventType == EventBus.EventType.NetChange) {
                if (NetManager.instance.isWifi()) {
                    // Pending ticks are removed first to keep a single tick chain, because every
                    // tick schedules the next one.
                    removeMessages(MSG_TICK);
                    sendEmptyMessage(MSG_TICK);
                }
            }
        }
    }

    /**
     * Needs records, a connection, and either Wi-Fi or 3G with 30 minutes since lastReportTime.
     * lastReportTime starts at 0, so the first 3G upload is not held back. A report 20 minutes ago
     * skips this tick; one 31 minutes ago allows it.
     */
    private void uploadIfNeeded() {
        if (this.store.isEmpty()) {
            return;
        }
        NetManager mgr = NetManager.getInstance();
        if (!mgr.isNetworkConnected()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (mgr.is3G()) {
            if (now - this.lastReportTime < MIN_3G_INTERVAL_MS) {
                return;
            }
        } else if (!mgr.isWifi()) {
            return;
        }

        while (!this.store.isEmpty()) {
            UserActionBatch batch = this.store.takeBatch(MAX_BATCH_SIZE);
            if (batch == null || batch.isEmpty()) {
                break;
            }
            // Taking a batch changed the store, so it must be saved whether or not the upload
            // succeeds.
            this.dirty = true;
            if (!uploadBatch(batch)) {
                // A failed batch goes back into the store and the loop ends, so the remaining
                // records wait for a later tick.
                appendActions(batch.getActions());
                break;
            }
            this.lastReportTime = now;
        }
        save();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD:
                load();
                break;
            case MSG_TICK:
                // The switch state is recorded at most once per local day. For example, boot off
                // with notice bar and float window on gives 0|4|8 = 12.
                int day = CalendarUtils.todayLocal();
                if (this.lastSwitchDay != day) {
                    this.lastSwitchDay = day;
                    int flags = FLAG_BOOT;
                    AppSettings settings = AppSettings.getInstance();
                    if (!settings.isBoot()) {
                        flags = 0;
                    }
                    if (settings.isStayNoticeBar()) {
                        flags |= FLAG_STAY_NOTICE_BAR;
                    }
                    if (settings.isShowFloatWindow()) {
                        flags |= FLAG_SHOW_FLOAT_WINDOW;
                    }
                    if (settings.isLockScreenFlow()) {
                        flags |= FLAG_LOCK_SCREEN_FLOW;
                    }
                    recordValue(UserActionRecord.ACTION_SWITCH_STATE, flags);
                }
                // Only a positive reading replaces pendingSeconds; intValue narrows the long by
                // keeping its low 32 bits.
                long connectedSeconds = HuDalvoLinService.getConnectedSeconds();
                if (connectedSeconds > 0) {
                    this.pendingSeconds = Long.valueOf(connectedSeconds).intValue();
                }
                uploadIfNeeded();
                // Each tick schedules the next one 60 s later; update can pull a tick forward.
                sendEmptyMessageDelayed(MSG_TICK, TICK_INTERVAL_MS);
                break;
            case MSG_FLUSH:
                save();
                break;
            case MSG_QUIT:
                // Forces a write so the counters are saved even with no new records, then ends the
                // looper so the join in stopAndWait can return.
                this.dirty = true;
                save();
                getLooper().quit();
                break;
        }
    }

    /**
     * Records are serialised in batch mode, without per-record version and channel, and the
     * batch's non-empty version and channel are set once on the list. Empty content returns false.
     * Only an exception from the POST counts as failure; its return value is not used.
     */
    private boolean uploadBatch(UserActionBatch batch) {
        Data.UserActionList.Builder builder = Data.UserActionList.newBuilder();
        for (UserActionRecord action : batch) {
            builder.addList(action.toProto(true));
        }
        if (!TextUtils.isEmpty(batch.version)) {
            builder.setVersion(batch.version);
        }
        if (!TextUtils.isEmpty(batch.channel)) {
            builder.setChannel(batch.channel);
        }
        byte[] content = builder.build().toByteArray();
        if (content == null || content.length == 0) {
            return false;
        }
        try {
            Utils.executeHttpPost(String.format("%s/userAction", VersionChecker.managerUrl), content);
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

}
