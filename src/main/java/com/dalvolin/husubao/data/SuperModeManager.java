/*
 * Keeps one process-wide super node mode switched on or off and tells registered listeners about
 * each change. start() arms a 15-minute timeout message on a Handler, asks VpnLooperThread to
 * enter super mode for the same number of seconds, and then notifies listeners with Start. Calling
 * start() again while the mode is running clears the pending timeout, restarts the countdown and
 * sends Start again. The mode ends through stop(), either when the timeout message arrives or when
 * the EventBus reports VpnDisconnected. Whether timeoutHandler is null is the only running state.
 * UltraModeEvent separately builds a comma-separated code string that is reported once to
 * analytics.
 */
package com.dalvolin.husubao.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Super Mode是超级节点模式。<br>
 * 关闭Super Mode有如下方式
 * <ul>
 * <li>VPN断开
 * <li>加速超过15分钟 (即{@link #TIMEOUT_SECONDS}秒)
 * </ul>
 */
public class SuperModeManager implements Observer {

    /**
     * 900 seconds. VpnLooperThread receives this value in seconds, and TIMEOUT_MILLIS converts it
     * to 900000 ms for the handler delay.
     */
    private static final int TIMEOUT_SECONDS = 15 * 60;

    private static final int MSG_TIMEOUT = 100;

    /**
     * Eagerly created singleton, so the constructor's EventBus registration happens exactly once,
     * when the class is first loaded.
     */
    public static final SuperModeManager INSTANCE = new SuperModeManager();

    /**
     * Called back in insertion order. addListener skips a listener that is already present by
     * equals, so each listener is notified at most once per event.
     */
    private final List<ModeListener> listeners = new ArrayList<>(4);

    public interface ModeListener {
        void onModeChanged(ModeEvent modeEvent);
    }
    /**
     * 模式事件
     */
    public enum ModeEvent {
        /**
         * 开始
         */
        Start,
        /**
         * 停止
         */
        Stop
    }

    private static final long TIMEOUT_MILLIS = TIMEOUT_SECONDS * 1000L;
    private TimeoutHandler timeoutHandler;

    private SuperModeManager() {
        // Registering here means a VpnDisconnected posted anywhere in the app stops super mode,
        // even if no caller ever invokes stop().
        EventBus.addObserver(this);
    }

    public void addListener(ModeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ModeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (EventBus.isBus(observable)) {
            // The cast relies on the bus carrying only EventType values, which is all
            // EventBus.post accepts. Every event other than VpnDisconnected is ignored.
            switch ((EventBus.EventType) data) {
                case VpnDisconnected:
                    stop();
                    break;
                default:
                    break;
            }
        }
    }

    private void notifyListeners(ModeEvent event) {
        // Iterates the ArrayList directly, so a listener must not add or remove listeners inside
        // onModeChanged, or the loop throws ConcurrentModificationException.
        for(ModeListener listener : listeners) {
            listener.onModeChanged(event);
        }
    }

    public void start() {
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(MSG_TIMEOUT);
        } else {
            // A Handler built with no Looper argument binds to the calling thread's Looper.
            // start() must therefore run on a thread that has one, and the timeout fires on that
            // thread.
            timeoutHandler = new TimeoutHandler();
        }
        timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MILLIS);
        startTimeoutTask();
        notifyListeners(ModeEvent.Start);
        LogUtil.d("Super mode started: " + isRunning());
    }

    /**
     * Does nothing when the mode is not running. If the timeout and a disconnect both arrive, exit
     * and the Stop notification happen only once.
     */
    private void stop() {
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(MSG_TIMEOUT);
            // Clearing the field is what turns isRunning() false, so the log line below prints
            // false.
            timeoutHandler = null;
            stopTimeoutTask();
            notifyListeners(ModeEvent.Stop);
            LogUtil.d("Super mode stopped: " + isRunning());
        }
    }

    public boolean isRunning() {
        return timeoutHandler != null;
    }

    private void startTimeoutTask() {
        VpnLooperThread.enterSuperMode(TIMEOUT_SECONDS);
    }

    private void stopTimeoutTask() {
        VpnLooperThread.exitSuperMode();
    }

    private class TimeoutHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Only the timeout message is acted on. start() and stop() remove any pending
            // MSG_TIMEOUT first, so a stale timeout cannot stop a restarted mode.
            if (msg.what == MSG_TIMEOUT) {
                stop();
            }
        }

    }

    /**
     * 普通模式切换到超级节点模式时的事件数据<br>
     * 本类使用这些数据上报UMeng事件<br>
     */
    public static class UltraModeEvent {

        public static final int CODE_TRAFFIC = 3;

        public static final int CODE_MODE = 4;

        public static final int CODE_ACTIVE = 5;

        public static final int CODE_DONE = 7;

        private static final int TYPE_START = 1;

        private static final int TYPE_STOP = 2;

        /**
         * Every code is followed by a comma, except the final one given to report. For example,
         * newStartEvent, then appendCode(CODE_TRAFFIC), then report(ctx, CODE_DONE) yields
         * "1,3,7".
         */
        private final StringBuilder codes = new StringBuilder(64);

        private boolean reported;

        /**
         * 创建事件，应当表示为普通模式到超级节点切换的启动
         * @return 返回新创建的事件
         */
        public static UltraModeEvent newStartEvent() {
            return new UltraModeEvent(TYPE_START);
        }

        /**
         * 创建事件，应当表示为普通模式到超级节点切换的结束
         * @return 返回新创建的事件
         */
        public static UltraModeEvent newStopEvent() {
            return new UltraModeEvent(TYPE_STOP);
        }

        private UltraModeEvent(int type) {
            appendCode(type);
        }

        /**
         * 追加一个事件代码
         * @param code 要追加的事件代码
         */
        public void appendCode(int code) {
            codes.append(code);
            codes.append(',');
        }

        /**
         * 上报事件
         * @param code 最后需要上报的事件
         */
        public void report(Context context, int code) {
            // The assert only checks when assertions are enabled. reported is set regardless of
            // whether the check runs.
            assert !reported;
            // 标记已上报，每个对象只应上报一次
            reported = true;
            codes.append(code);
            String paramValue = codes.toString();
            // The same string goes to two places: recordText under id 41, and the "ultra_mode"
            // analytics event.
            UserActionManager.INSTANCE.recordText(41, paramValue);
            MobclickAgent.onEvent(context, "ultra_mode", paramValue);
        }
    }

}
