/*
 * Keeps one background loop that checks once per interval whether to post a one-time
 * recommendation notice, and shuts the loop down after posting it. setInterval or ensureStarted
 * creates the static instance on demand, and each start cancels the previous loop before running a
 * new one on the shared executor. The check runs on the background thread, and its result goes
 * through publishProgress, so execute runs on the UI thread. execute stores a settings flag, then
 * release() cancels the loop and drops the instance; a later ensureStarted builds a new instance
 * whose checks return null while that flag stays set.
 */
package com.dalvolin.husubao.thread;

import android.os.AsyncTask;

import com.dalvolin.husubao.config.AppConfig;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.manager.FlowNoticeManager;
import com.dalvolin.husubao.ui.ThreadPools;

import java.util.Calendar;

public class IdleBoostReminder {

    private static long interval = 60L * 60L * 1000L; 	// 一个小时
    private static long idleThreshold = interval * 72L; // idle最短时间(72*interval)

    private IdleBoostAsyncTask task;
    private static IdleBoostReminder instance = null;

    /**
     * Recomputes the threshold as 72 intervals; for example, a 60,000 ms interval gives 4,320,000
     * ms (72 minutes). It then restarts the loop even if one is running, so the new period applies
     * at once.
     */
    public static void setInterval(long interval) {
        IdleBoostReminder.interval = interval;
        IdleBoostReminder.idleThreshold = IdleBoostReminder.interval * 72L;
        if (instance == null)
            instance = new IdleBoostReminder();
        instance.startTask();
    }

    /**
     * Starts a loop only when none is referenced; a loop clears its reference when it ends or is
     * cancelled.
     */
    public static void ensureStarted() {
        if (instance == null)
            instance = new IdleBoostReminder();
        if (!instance.isRunning())
            instance.startTask();
    }

    private static void release() {
        if (instance != null) {
            instance.cancelTask();
            instance = null;
        }
    }

    private IdleBoostReminder() { }

    private boolean isRunning() {
        return this.task != null;
    }

    private void startTask() {
        this.cancelTask();
        this.task = new IdleBoostAsyncTask();
        this.task.executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
    }

    private void cancelTask() {
        if (task != null) {
            this.task.cancel(true);
            this.task = null;
        }
    }

    private static int currentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    private class IdleBoostAsyncTask extends AsyncTask {

        private final IdleBoostTask checker;

        public IdleBoostAsyncTask() {
            this.checker = new IdleBoostTask();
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
                now = System.currentTimeMillis();
                Object data = this.checker.evaluate(now);
                if (data != null)
                    this.publishProgress(this.checker, data);

                if (this.isCancelled()) {
                    break;
                }

                try {
                    // Wakes at the next multiple of interval since the epoch; an interrupt from
                    // cancel(true) is ignored, and the cancellation check below ends the loop.
                    Thread.sleep(interval - now % interval);
                } catch (InterruptedException e) {

                }
                if (this.isCancelled()) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            IdleBoostTask task = (IdleBoostTask) values[0];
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
            if (IdleBoostReminder.this.task == this) {
                IdleBoostReminder.this.task = null;
            }
        }

    }

    private class IdleBoostTask {

        /**
         * 提示规则：
         *  1. 之前没有提示过
         *  2. 网游大师尚未安装
         *  3. 推荐网游大师的时间已记录，且距今超过idle最短时间
         *  4. 只在十二点或十八点提示
         * @param now 当前系统时间
         * @return 返回null，表示不触发服务；非null表示触发服务，其值传给execute()方法
         */
        public Object evaluate(long now) {
            if (!AppSettings.getInstance().isNotificationTransferUser() && !AppListController.isInstalled(AppConfig.appPackageName)) {
                // A stored time of 0 counts as never recorded, and the gap must be strictly
                // greater than the threshold.
                if (AppSettings.getInstance().getDialogRecommendGamemasterMillis() != 0 &&
                        (now - AppSettings.getInstance().getDialogRecommendGamemasterMillis()) > idleThreshold) {
                    int hour = currentHour();
                    if (hour == 12 || hour == 18)
                        return Boolean.TRUE;
                }
            }
            return null;
        }

        public void execute(Object data) {
            // The flag is stored before the notice is shown, so the first condition in evaluate
            // fails from now on; release() then cancels this same loop from its own progress
            // callback, and the loop exits at its next cancellation check.
            AppSettings.getInstance().setNotificationTransferUser(true);
            FlowNoticeManager.showRecommendNotice();
            IdleBoostReminder.release();
        }

    }

}
