/*
 * Runs an hourly background loop that asks two reminder rules whether to post a notice: one urges
 * the user to turn on acceleration, and one announces newly accelerable apps. Other code feeds the
 * second rule through addPending and removePending, which go to a synchronized list that the
 * loop's thread also drains. start() cancels any running loop before launching a new one on the
 * shared executor. Each rule's evaluate runs on the background thread, and a non-null result is
 * handed through publishProgress so that execute runs on the UI thread. The last-notice times are
 * static, so they carry over across restarts.
 */
package com.dalvolin.husubao.thread;

import android.os.AsyncTask;

import com.dalvolin.husubao.data.AccelApp;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.manager.FlowNoticeManager;
import com.dalvolin.husubao.ui.ThreadPools;
import com.dalvolin.husubao.upload.UserActionManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 主要作用是提示提升用户加速效果
 * 总体上管理2种提示：
 *   1. 开启加速
 *   2. 新增可加速应用
 */
public class AccelReminderScheduler {

    /**
     * Loop period: the loop sleeps until the next multiple of this value since the epoch, and both
     * rules derive their gaps from it.
     */
    public static long checkInterval = 60L * 60L * 1000L;	// 一个小时
    /**
     * NewAppReminderTask reads this on every evaluation, so a change takes effect at the next
     * check; LaunchReminderTask uses its own fixed factors instead.
     */
    public static long idleFactor = 72L; 					// idle时间(idleFactor*checkInterval)

    public static final AccelReminderScheduler instance = new AccelReminderScheduler();

    private final PendingList pending = new PendingList();
    /**
     * The current loop, or null; start() and stop() set it, and the running task clears it itself
     * when it ends or is cancelled.
     */
    private ReminderAsyncTask task;

    private AccelReminderScheduler() { }

    private static long currentTime() {
        return System.currentTimeMillis();
    }

    private static int currentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public void addPending(AccelApp app) {
        this.pending.add(app);
    }

    public void removePending(String appPackageName) {
        this.pending.removeByPackage(appPackageName);
    }

    public boolean isRunning() {
        return this.task != null;
    }

    /**
     * 开始调度任务
     */
    public void start() {
        // Cancelling first leaves only the newest loop referenced, and the new task gets a fresh
        // start time, so the 48-interval launch gap counts again from now.
        this.stop();
        this.task = new ReminderAsyncTask();

        //启动定时or延迟任务
        this.task.executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
    }

    public void stop() {
        if (this.task != null) {
            this.task.cancel(true);
            this.task = null;
        }
    }

    private static abstract class ReminderTask {

        /**
         * 评估一下，是否要启动服务
         * @param now 当前系统时间
         * @return 返回null，表示不触发服务；非null表示触发服务，其值传给execute()方法
         */
        public abstract Object evaluate(long now);

        public abstract void execute(Object data);

    }

    /**
     * 提示开启加速的任务
     * 提示规则：
     *   1. 自任务启动以来，经过的时长 ≥ 48 * checkInterval
     *   2. 自上次提示以来，经过的时长 ≥ 72 * checkInterval
     *   3. 只在 12点 或 18点 提示
     */
    private static class LaunchReminderTask extends ReminderTask {

        private final long startTime;
        /**
         * Both gaps are fixed when the task is built; with the default one-hour interval they are
         * 48 and 72 hours.
         */
        private final long minGap = checkInterval * 48L;
        private final long minIdle = checkInterval * 72L;
        /**
         * Static and starting at 0, so the idle rule passes until the first notice, and the time
         * survives loop restarts within the process.
         */
        private static long lastShownTime;

        public LaunchReminderTask(long startTime) {
            this.startTime = startTime;
        }

        @Override
        public Object evaluate(long now) {
            // Example with hourly checks: a loop started at 09:00 on day 1 first qualifies at
            // 12:00 on day 3, 51 hours later, because 48 hours only reach 09:00 and the hour must
            // be 12 or 18.
            if (now - this.startTime >= minGap && (now - lastShownTime) >= minIdle) {
                int hour = currentHour();
                if (hour == 12 || hour == 18)
                    return Boolean.TRUE;
            }
            return null;
        }

        @Override
        public void execute(Object data) {
            // Stamped when the notice is posted on the UI thread, so the next launch notice waits
            // at least 72 intervals from this moment.
            LaunchReminderTask.lastShownTime = currentTime();
            FlowNoticeManager.showVpnNotice(5, "别忘了开启加速哦",
                    "开启网速大师，加速并节省流量");
            UserActionManager.INSTANCE.recordValue(29, 6);
            MobclickAgent.onEvent(AppContext.getInstance(), "notification_new_app2");
        }

    }

    /**
     * 新增可加速应用的任务
     * 提示规则：
     *   1. 自上次提示以来，经过的时长 ≥  idleFactor * checkInterval
     *   2. 有新增的可加速应用
     *   3. 当前时间在8点以后
     */
    private static class NewAppReminderTask extends ReminderTask {

        private final PendingList source;
        /**
         * Static, so every loop instance shares one idle period; it starts at 0, so the first
         * check after 8 o'clock can notify.
         */
        private static long lastNotifyTime;

        public NewAppReminderTask(PendingList source) {
            this.source = source;
        }

        @Override
        public Object evaluate(long now) {
            // The list is taken and emptied only when the time rules below allow the notice.
            // "hour > 8" holds only from 9:00 on. A null entry (nothing pending) also means no
            // notice.
            if (now - lastNotifyTime >= (checkInterval * idleFactor) && currentHour() > 8) {
                return this.source.popLatest(now);
            }
            return null;
        }

        @Override
        public void execute(Object data) {
            lastNotifyTime = currentTime();
            // data is the entry popLatest returned; the notice names only that app, and "(等)"
            // stands for the others that were cleared along with it.
            PendingList.PendingEntry entry = (PendingList.PendingEntry) data;
            if (entry.app.isGame()) {
                showNotification("新的游戏可加速", String.format("%s (等)可加速，点击开启", entry.app.getAppLabel()));
            } else {
                showNotification("新的应用可加速省流量", String.format("%s (等)可加速省流量，点击开启", entry.app.getAppLabel()));
            }
        }

        private static void showNotification(String title, String text) {
            FlowNoticeManager.showVpnNotice(4, title, text);
            UserActionManager.INSTANCE.recordValue(29, 7);
            MobclickAgent.onEvent(AppContext.getInstance(), "notification_new_app2");
        }

    }

    /**
     * Apps waiting to be announced, kept in insertion order; every method is synchronized because
     * addPending and removePending may run on threads other than the loop's.
     */
    private static class PendingList {

        public static class PendingEntry {
            public final AccelApp app;

            public PendingEntry(AccelApp app, long time) {
                this.app = app;

            }
        }

        private final List<PendingEntry> entries = new ArrayList<PendingEntry>();

        public synchronized void add(AccelApp app) {
            this.entries.add(new PendingEntry(app, currentTime()));
        }

        /**
         * Scans from the newest entry and removes only the first match, so an older duplicate of
         * the same package stays listed.
         */
        public synchronized void removeByPackage(String appPackageName) {
            for (int i = this.entries.size() - 1; i >= 0; --i) {
                if (this.entries.get(i).app.getPackageName().equals(appPackageName)) {
                    this.entries.remove(i);
                    break;
                }
            }
        }

        /**
         * 取出最近加入的游戏，没有游戏时取最近加入的应用，并清空列表
         */
        public synchronized PendingEntry popLatest(long now) {
            if (this.entries.isEmpty()) {
                return null;
            }

            PendingEntry result = null;
            PendingEntry candidate = null;
            // Walks from newest to oldest; result holds the newest entry until a game is found.
            // Example: if A (app), B (game) and C (app) were added in that order, B is returned;
            // if only A and C were added, C is returned.
            for (int i = this.entries.size() - 1; i >= 0; --i) {
                candidate = this.entries.get(i);
                if (candidate.app.isGame()) {
                    result = candidate;
                    break;
                }
                if (null == result) {
                    result = candidate;
                }
            }
            // Every other entry is dropped too, so each notice consumes the whole list.
            this.entries.clear();
            return result;
        }

    }

    private class ReminderAsyncTask extends AsyncTask {

        private final long startTime;
        private final ReminderTask[] slots;

        public ReminderAsyncTask() {
            this.startTime = currentTime();
            this.slots = new ReminderTask[] {
                    new LaunchReminderTask(startTime),
                    new NewAppReminderTask(AccelReminderScheduler.this.pending)
            };
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runLoop((Void[]) objects);
        }

        protected Void runLoop(Void... params) {
            long now;
            while (!this.isCancelled()) {
                now = currentTime();
                for (int i = 0; i < slots.length; ++i) {
                    ReminderTask tk = slots[i];
                    Object data = tk.evaluate(now);
                    // A non-null result travels with its rule through publishProgress;
                    // onProgressUpdate then calls that rule's execute on the UI thread.
                    if (data != null)
                        this.publishProgress(tk, data);
                    // Checking after every rule means a stop between rules skips the rest of the
                    // pass.
                    if (this.isCancelled())
                        return null;
                }
                // 保证都在整点执行
                try {
                    // Sleeps until the next boundary. With a one-hour interval and now 20 minutes
                    // past a boundary (now % interval = 1,200,000 ms), it sleeps 2,400,000 ms.
                    // cancel(true) interrupts the sleep; the exception is ignored, and the check
                    // below ends the loop.
                    Thread.sleep(checkInterval - now % checkInterval);
                } catch (InterruptedException e) {
                }
                if (this.isCancelled())
                    return null;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            ReminderTask task = (ReminderTask) values[0];
            task.execute(values[1]);
        }

        @Override
        protected void onCancelled() {
            this.clearTask();
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            this.finish((Void) aVoid);
        }

        protected void finish(Void result) {
            this.clearTask();
        }

        private void clearTask() {
            // Clears the field only if this is still the current task, so an old loop that
            // finishes after start() has created a new one does not drop the new reference.
            if (AccelReminderScheduler.this.task == this) {
                AccelReminderScheduler.this.task = null;
            }
        }

    }


}
