/*
 * Counts the seconds of the current VPN session, offers them as an HH:MM:SS string, and notifies
 * observers with start, stop and tick events. The single instance subscribes to the event bus when
 * it is built, so VpnConnected starts a background AsyncTask and VpnDisconnected cancels it. The
 * task publishes elapsed seconds about once a second to onProgressUpdate on the UI thread, and
 * handleTick stores them there. While no observers are registered, the task blocks until
 * addObserver wakes it.
 */
package com.dalvolin.husubao.service;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.ui.ThreadPools;
import com.dalvolin.husubao.utils.LogUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * 用于统计本次启动 1 加速段时间，
 * 会显示时：分：秒
 */
public class ServiceTimer extends Observable {


    private TickTask tickTask;

    private String cachedText;
    private boolean textValid;

    /**
     * Kept next to Observable's own list so the background loop can choose between ticking every
     * second and blocking until addObserver wakes it.
     */
    private int observerCount;


    private ServiceTimer() {
        EventBus.addObserver(observer);
    }

    public static final ServiceTimer INSTANCE = new ServiceTimer();

    /**
     * Calling it forces class loading, which creates INSTANCE and its bus subscription.
     */
    public static void ensureInitialized() {
    }

    @Override
    public void addObserver(Observer o) {
        super.addObserver(o);
        ++observerCount;
        if (tickTask != null) {
            // The loop waits on the task object itself, so notifying that monitor wakes a loop
            // that blocked while no observers were registered.
            synchronized (tickTask) {
                tickTask.notify();
            }
        }
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        super.deleteObserver(o);
        --observerCount;
    }

    @Override
    public synchronized void deleteObservers() {
        super.deleteObservers();
        observerCount = 0;
    }


    /**
     * 定时任务事件
     */
    public enum TimerEvent {start, stop, tick}

    // region // theTickTask_ // 维护着定时任务
    /**
     * 停止滴答滴答
     */
    final void stopTicking() {
        if (tickTask != null) {
            // Cancelling interrupts the loop's sleep or wait, and dropping the reference makes
            // handleTick ignore progress the old task already queued.
            tickTask.cancel(true);
            tickTask = null;
            elapsedSeconds = 0;
            textValid = false;
            dispatchEvent(TimerEvent.stop);
        }
    }

    private int elapsedSeconds;
    private boolean useOffset;
    private int offsetSeconds;

    /**
     * 设置计时偏移量
     *
     * @param treatAsSinceBootTime true表示计时时加上偏移量
     */
    @Deprecated
    public void setOffset(boolean treatAsSinceBootTime) {
        useOffset = treatAsSinceBootTime;
        // Shifts the display so it reads 30 seconds before the 100-hour wrap; e.g. with elapsed 0
        // the offset is 359970, shown as 99:59:30, and 30 seconds later 360000 shows 00:00:00.
        offsetSeconds = (100 * 60 * 60) - 30 - (elapsedSeconds % (100 * 60 * 60));
    }


    /**
     * 启动滴答滴答
     */
    final void startTicking() {
        // A running task is cancelled first, so a repeated VpnConnected resets the count and emits
        // stop then start.
        stopTicking();
        if (tickTask == null) {
            tickTask = new TickTask();
            tickTask.executeOnExecutor(ThreadPools.ExecutorHolder.getExecutor());
            elapsedSeconds = 0;
            textValid = false;
            dispatchEvent(TimerEvent.start);
        }
    }

    /**
     * 用于实现定时任务
     */
    private class TickTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return runLoop(voids);
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
            handleTick(integers);
        }

        /**
         * 执行定时
         */
        protected Void runLoop(Void... voids) {
            long startMillis = SystemClock.elapsedRealtime();
            while (!isCancelled()) {
                final long nowMillis = SystemClock.elapsedRealtime();
                final int elapsedSeconds = (int) ((nowMillis - startMillis) / 1000L);
                this.publishProgress(elapsedSeconds);
                if (isCancelled()) {
                    break;
                }
                if (observerCount <= 0) {
                    LogUtil.d("Service time thread sleep.");
                    synchronized (this) {
                        try {
                            // Checked again under the lock, so an observer added between the first
                            // check and wait is not missed.
                            if (observerCount <= 0) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                    LogUtil.d("Service time thread wakeup.");
                } else {
                    try {
                        // Sleeps until the next whole second of the boot clock, e.g. at 12345 ms
                        // it sleeps 655 ms, which keeps the ticks aligned.
                        Thread.sleep(1000 - (nowMillis % 1000));
                    } catch (InterruptedException e) {
                    }
                }
            }
            return null;
        }

        /**
         * 时间到直接调用的方法
         */
        protected void handleTick(Integer... timeArray) {
            // Progress queued by a task that has since been cancelled or replaced is dropped here.
            if (tickTask != this) {
                return;
            }

            int actualTime = timeArray[0];
            if (useOffset) {
                actualTime += offsetSeconds;
            }

            // Only a changed value invalidates the cached text, but a tick event is dispatched on
            // every call.
            if (elapsedSeconds != actualTime) {
                elapsedSeconds = actualTime;
                textValid = false;
            }
            dispatchEvent(TimerEvent.tick);
        }

    }

    // endregion


    private void dispatchEvent(TimerEvent event) {
        setChanged();
        notifyObservers(event);
    }

    public String getFormattedTime() {
        if (!textValid) {
            this.cachedText = formatTime(elapsedSeconds);
            textValid = true;
        }
        return cachedText;
    }


    /**
     * 将秒数转换为  时：分：秒  的格式
     */
    private static String formatTime(int elapsedSeconds) {
        String result;
        if (elapsedSeconds <= 0) {
            // 秒数小于等于0
            result = "00:00:00";
        } else {
            final int minutes = elapsedSeconds / 60;
            final int hours = minutes / 60;
            // E.g. 3725 seconds gives 62 minutes and 1 hour, shown as 01:02:05; 101 hours is shown
            // as 01.
            final int actualHours = (hours > 99) ? hours % 100 : hours; // 超过99小时的，只取后两位
            result = String.format("%02d:%02d:%02d", actualHours, minutes % 60, elapsedSeconds % 60);
        }
        return result;
    }

    private final Observer observer = new EventObserver(this);
}
