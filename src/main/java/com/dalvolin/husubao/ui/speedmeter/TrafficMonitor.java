/*
 * Measures whole-device network speed every 3 s and pushes it to java.util.Observer listeners. A
 * single MonitorTask owns a PollHandler that samples through SpeedSampler, notifies observers and
 * reposts itself until stopPolling clears its queue. Static methods wrap that task for adding and
 * removing observers and for starting and stopping the poll.
 */
package com.dalvolin.husubao.ui.speedmeter;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;

import com.dalvolin.husubao.service.HuDalvoLinService;

import java.util.Observable;
import java.util.Observer;

/**
 * 流量数据监控的工具类，这是一个单件
 */
public class TrafficMonitor {

    private TrafficMonitor() {
    }

    static class SpeedSampler {

        private final int invalidValue;
        private long overrideSpeed;

        private SpeedSampler() {
            invalidValue = -1;
            overrideSpeed = invalidValue;
        }

        private long lastTrafficBytes = 0;
        private long lastSampleTime;

        /**
         * Returns bytes per second since the last sample, or -1 when there is no baseline yet or
         * no time has passed; a positive override is returned as is. For example, 300000 bytes in
         * 3000 ms gives 100000, cut to 33333 while the service runs.
         */
        public long sample() {
            long result;
            if (overrideSpeed > 0) {
                result = overrideSpeed;
            } else {
                result = invalidValue;
                long totalBytes = totalTrafficBytes();
                // A zero total counts as no baseline, so the first call only records one and
                // returns -1.
                if (lastTrafficBytes == 0) {
                    recordSample(totalBytes);
                } else {
                    long elapse = SystemClock.elapsedRealtime() - lastSampleTime;
                    // With zero elapsed time, the baseline is kept and -1 is returned, which
                    // avoids dividing by zero.
                    if (elapse > 0) {
                        result = (totalBytes - lastTrafficBytes) * 1000 / elapse;
                        if (HuDalvoLinService.isRunning()) {
                            // 服务运行时，结果取三分之一
                            result /= 3;
                        }
                        recordSample(totalBytes);
                    }
                }
            }
            return result;
        }

        private void recordSample(long trafficBytes) {
            lastTrafficBytes = trafficBytes;
            lastSampleTime = SystemClock.elapsedRealtime();
        }

        public static long totalTrafficBytes() {
            // Received plus sent bytes across all interfaces since device boot.
            return TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        }
    }


    /**
     * Created when the class initializes; its PollHandler binds to the looper of that thread,
     * which is what preload lets a caller choose.
     */
    static final MonitorTask instance = new MonitorTask();

    static final class MonitorTask extends Observable {


        private static final int POLL_INTERVAL_MS = 3000;

        private static final int MSG_POLL = 0;
        private final Handler handler;
        final SpeedSampler speedSampler;

        private MonitorTask() {
            this.speedSampler = new SpeedSampler();
            this.handler = new PollHandler(this);
        }

        /**
         * 开始轮询
         *
         * @param delayed true-生成一个POLL延时消息 false-生成一个POLL消息
         */
        public final void startPolling(boolean delayed) {
            // running is set even by PollHandler's delayed reposts; startMonitoring reads it.
            setRunning(true);
            if (delayed) {
                handler.sendEmptyMessageDelayed(MSG_POLL, POLL_INTERVAL_MS);
            } else {
                handler.sendEmptyMessage(MSG_POLL);
            }
        }

        public final void stopPolling() {
            setRunning(false);
            // Dropping the queued polls is what breaks the repost loop.
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * 让同包的PollHandler可以调用
         */
        @Override
        protected void setChanged() {
            super.setChanged();
        }

        private boolean running;

        public boolean isRunning() {
            return running;
        }

        private void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * 预加载，调用时初始化本类
     */
    public static void preload() {}

    /**
     * 如果尚未开始轮询，添加一个观察者并开始轮询
     *
     * @param observer 观察者
     */
    public static void startMonitoring(Observer observer) {
        // While polling already runs, the given observer is not added; addListener adds observers
        // in that case.
        if (!instance.isRunning()) {
            instance.addObserver(observer);
            instance.startPolling(false);
        }
    }

    /**
     * 删除所有观察者并停止轮询
     */
    public static void stopMonitoring() {
        instance.deleteObservers();
        instance.stopPolling();
    }

    /**
     * 覆盖实际监测到的网速
     *
     * @param speed 网速
     */
    @Deprecated
    public static void setFixedSpeed(long speed) {
        // Only positive values override the measurement; zero or a negative value lets sample
        // measure again.
        instance.speedSampler.overrideSpeed = speed;
    }

    /**
     * 添加一个观察者
     *
     * @param observer 观察者
     */
    public static void addListener(Observer observer) {
        instance.addObserver(observer);
    }

    /**
     * 删除一个观察者
     */
    public static void removeListener(Observer observer) {
        instance.deleteObserver(observer);
    }

}
