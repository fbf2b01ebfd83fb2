/*
 * Plays a timed, simulated check on the main fragment's speed panel, driven by delayed messages on
 * one handler. start waits 2 s, then the panel is reset and two status lines each show for 2 s.
 * Next, installed app labels cycle every 100 ms; if any known game or app exists, a meter also
 * shows five icons every 1.8 s until 5 s have passed. The run ends with a done status, and 2 s
 * later stop restores the traffic panel and drops all pending messages.
 */
package com.dalvolin.husubao.ui.speedmeter;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.os.SystemClock;

import com.dalvolin.husubao.data.AccelApp;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.ui.main.MainFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 速度测试的控制器，负责管理测试过程中各个线程任务的调度，以及UI更新
 */
public class SpeedTestController {

    private final MainFragment fragment;
    private final ControllerHandler handler;
    private final SpeedMeter speedMeter;
    /**
     * Installed apps, taken once at construction. testNextItem cycles through their labels, and
     * SpeedMeter falls back to their icons.
     */
    private final List<AppEntry2> items;
    /**
     * Counts the labels shown so far; it is used modulo the list size, so the cycle wraps around.
     */
    private int pollIndex = 0;

    public SpeedTestController(MainFragment fragment) {
        items = AppListController.getInstance().getInstalledApps();
        this.fragment = fragment;
        this.speedMeter = new SpeedMeter(items, true);
        this.handler = new ControllerHandler(this);
    }

    /**
     * A weakly referenced handler: messages reach onMessage only while the controller is still
     * reachable, so a pending delay does not keep it alive.
     */
    private static final class ControllerHandler extends WeakHandler<SpeedTestController> {

        private static final int MSG_START = 0;
        private static final int MSG_CHECK_NETWORK = 1;
        private static final int MSG_CHECK_ACCEL = 2;
        private static final int MSG_FINISH_CHECK = 3;
        private static final int MSG_SHOW_DONE = 4;
        private static final int MSG_RESET = 6;
        private static final int MSG_UPDATE_METER = 7;
        public static final int MSG_NEXT_ITEM = 8;

        public ControllerHandler(SpeedTestController owner) {
            super(owner);
        }

        /**
         * 处理弱引用未被回收的延时消息，这个需要模拟一个测试过程
         *
         * @param owner 原始持有者
         * @param msg   消息
         */
        @Override
        public void onMessage(SpeedTestController owner, Message msg) {
            switch (msg.what) {
                case MSG_START:
                    owner.resetUi();
                    // The status steps chain through delays: START, then CHECK_NETWORK at once,
                    // CHECK_ACCEL 2 s later, and FINISH_CHECK 2 s after that.
                    sendEmptyMessage(MSG_CHECK_NETWORK);
                    break;
                case MSG_CHECK_NETWORK:
                    owner.showStatus("开始检查网络");
                    sendEmptyMessageDelayed(MSG_CHECK_ACCEL, 2000);
                    break;
                case MSG_CHECK_ACCEL:
                    owner.showStatus("开始检查可加速应用");
                    sendEmptyMessageDelayed(MSG_FINISH_CHECK, 2000);
                    break;
                case MSG_FINISH_CHECK:
                    owner.advanceOrFinish();
                    break;
                case MSG_SHOW_DONE:
                    owner.showStatus("完成检测");
                    sendEmptyMessageDelayed(MSG_RESET, 2000);
                    break;
                case MSG_RESET:
                    owner.stop();
                    break;
                case MSG_UPDATE_METER:
                    // Each UPDATE_METER tick schedules the next one until SpeedMeter's timeout
                    // ends the test.
                    owner.speedMeter.tick();
                    break;
                case MSG_NEXT_ITEM:
                    owner.testNextItem();
                    break;
            }
        }

    }

    /**
     * Starts the label cycle, then runs the icon meter if any sample exists. With no samples, the
     * cycle is cut off right after its first label, an empty state shows, and the done status
     * follows in 2 s.
     */
    private void advanceOrFinish() {
        testNextItem();
        if (speedMeter.samples.size() > 0) {
            speedMeter.start();
        } else {
            handler.removeMessages(ControllerHandler.MSG_NEXT_ITEM);
            fragment.speedPanel.showEmptyState();
            handler.sendEmptyMessageDelayed(ControllerHandler.MSG_SHOW_DONE, 2000);
        }
    }

    private void showStatus(String status) {
        fragment.speedPanel.setSpeedText(status);
    }

    private void resetUi() {
        fragment.speedPanel.showSpeedPanel();
        fragment.trafficPanel.hideTraffic();
    }

    /**
     * 停止测试过程
     */
    public void stop() {
        // Also reached from MSG_RESET. Removing all messages ends any label cycle or meter ticks
        // still queued.
        fragment.speedPanel.clearIcons();
        fragment.stateController.state.onHide();
        fragment.speedPanel.hideSpeedPanel();
        fragment.trafficPanel.showTraffic();
        handler.removeCallbacksAndMessages(null);
    }

    public void start() {
        // Nothing shows for the first 2 s; with the two 2 s status steps, the label cycle begins
        // about 6 s after this call.
        handler.sendEmptyMessageDelayed(ControllerHandler.MSG_START, 2000);
    }

    /**
     * Shows one label and schedules the next in 100 ms, so the chain runs until NEXT_ITEM is
     * removed. An empty list or a null entry stops the chain, and a null entry leaves pollIndex
     * unchanged. With 3 apps, successive calls show indices 0, 1, 2, 0, and so on.
     */
    private void testNextItem() {
        int size = items.size();
        if (size == 0)
            return;
        int index = pollIndex % size;
        AppEntry2 appEntry = items.get(index);
        if (appEntry != null) {
            String label = appEntry.getAppLabel();
            fragment.speedPanel.setSpeedText(String.format("正在检测：%s", label));
            ++pollIndex;
            // 100ms后检测下一个应用
            handler.sendEmptyMessageDelayed(ControllerHandler.MSG_NEXT_ITEM, 100);
        }
    }

    /**
     * Called by the meter on timeout. It ends the label cycle and shows the done status at once
     * instead of after a delay.
     */
    private void finishTesting() {
        handler.removeMessages(ControllerHandler.MSG_NEXT_ITEM);
        handler.sendEmptyMessage(ControllerHandler.MSG_SHOW_DONE);
    }

    /**
     * 释放所有资源，这个方法将被宿主对象的OnDestroy调用
     */
    public void release() {
        // Queued messages are cleared first, so none of them runs while stop resets the panels.
        handler.removeCallbacksAndMessages(null);
        stop();
    }

    /**
     * Shows game and app icons on the speed panel in pages of five, advancing through UPDATE_METER
     * every 1.8 s.
     */
    private class SpeedMeter {

        private final int sampleCount = 5;
        public final List<AccelApp> samples;

        private final int timeoutMillis = 5000;
        private long lastTickTime;
        private final List<?> fallbackItems;
        private final long refreshDelayMillis;
        private int tickCount;

        public SpeedMeter(List<?> items, boolean fromInstalled) {
            samples = new ArrayList<>();
            // Games come before apps, so the first pages show game icons.
            samples.addAll(AppListController.INSTANCE.getGameMap().values());
            samples.addAll(AppListController.INSTANCE.getAppMap().values());
            fallbackItems = items;
            refreshDelayMillis = 1800;
        }

        public void start() {
            lastTickTime = SystemClock.elapsedRealtime();
            tick();
        }

        /**
         * lastTickTime is set only in start, so the timeout counts from the first tick. Ticks at
         * 0, 1.8 and 3.6 s show icons, and the tick at 5.4 s ends the test.
         */
        public void tick() {
            // 检测时间超过5秒，自动终止
            if (SystemClock.elapsedRealtime() - lastTickTime > timeoutMillis) {
                SpeedTestController.this.finishTesting();
            } else {
                Drawable[] drawables = buildDrawables();
                fragment.speedPanel.showAppIcons(drawables);
                handler.sendEmptyMessageDelayed(ControllerHandler.MSG_UPDATE_METER,
                        refreshDelayMillis);
                ++tickCount;
            }
        }

        private Drawable[] buildDrawables() {
            List<Drawable> result = new ArrayList<>();
            // The page for tickCount starts at tickCount*5; for example, tick 1 reads sample
            // indices 5 to 9.
            int startIndex = tickCount * sampleCount;
            for (int i = 0; i < sampleCount; ++i, ++startIndex) {
                if (samples.size() > startIndex) {
                    result.add(samples.get(startIndex).getIcon());
                }
            }
            if (result.size() != sampleCount) {
                // When the samples run short, icons come from the installed apps, continuing past
                // the sample count. With 7 samples at tick 1, samples 5 and 6 are used, startIndex
                // ends at 10, and fallback indices 3 to 7 are tried. Out-of-range entries and
                // entries that are not AppEntry2 are skipped.
                int startPos = startIndex - samples.size();
                for (int i = 0; i < sampleCount; ++i) {
                    int index = startPos + i;
                    if (fallbackItems.size() > index) {
                        Object item = fallbackItems.get(index);
                        if (item instanceof AppEntry2) {
                            result.add(((AppEntry2) item).getIcon());
                        }
                    }
                }
                return result.toArray(new Drawable[result.size()]);
            }
            return result.toArray(new Drawable[result.size()]);
        }
    }

}
