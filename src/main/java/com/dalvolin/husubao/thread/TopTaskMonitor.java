/*
 * Polls the foreground task on a dedicated thread about every two seconds and reacts when its
 * package changes. On a change it stores the package, posts TopTaskChange on the EventBus, and
 * passes the package and task id to AppListController.postCompress. On every poll that finds a
 * task, it also hands the current package to the float window. isTopPackage compares against the
 * stored package from any thread; start and stop are synchronized, and start creates a new thread
 * only when none exists or the old one has ended.
 */
package com.dalvolin.husubao.thread;

import android.content.Context;

import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.ui.view.FloatWindowController;

import java.util.List;

/**
 * 监控最顶级的应用的变化并通知相关监听器
 */
public class TopTaskMonitor {

    private static TopTaskChecker checker;

    private TopTaskMonitor() {
    }

    public static synchronized void start(Context context) {
        if (checker == null || !checker.isAlive()) {
            checker = new TopTaskChecker(context);
            checker.start();
        }
    }

    public static synchronized void stop() {
        if (checker != null) {
            checker.requestStop();
            try {
                checker.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public static boolean isTopPackage(String pkg) {
        if (pkg == null || pkg.length() == 0)
            return false;
        return checker == null ? false : checker.matches(pkg);
    }

    private static class TopTaskChecker extends Thread {

        private final android.app.ActivityManager activityManager;

        /**
         * Volatile because the poll thread writes it while isTopPackage reads it from callers'
         * threads; it stays null until the first task is seen.
         */
        private volatile String lastPackage;

        private volatile boolean stopped;


        public TopTaskChecker(Context context) {
            super("Top Task Checker");
            this.activityManager = (android.app.ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }

        private boolean matches(String pkg) {
            return (pkg != null && this.lastPackage != null) && this.lastPackage.equals(pkg);
        }

        @Override
        public void run() {
            while (!this.stopped) {
                List<android.app.ActivityManager.RunningTaskInfo> tasks = this.activityManager.getRunningTasks(1);
                String currentPackage = null;
                if (tasks != null && !tasks.isEmpty()) {
                    android.app.ActivityManager.RunningTaskInfo task = tasks.get(0);
                    if (task != null) {
                        currentPackage = task.topActivity.getPackageName();
                        if (currentPackage != null && !currentPackage.equals(this.lastPackage) ) {
                            this.lastPackage = currentPackage;
                            EventBus.post(EventBus.EventType.TopTaskChange);
                            AppListController.getInstance().postCompress(currentPackage, task.id);
                        }
                        FloatWindowController.INSTANCE.showMessage(currentPackage);
                    }
                }
                try {
                    Thread.sleep(1999L);
                } catch (InterruptedException e) {
                }
            }
        }

        public void requestStop() {
            this.stopped = true;
            // The interrupt wakes the sleep so that the join in stop() returns promptly; stopped
            // is set first, so the loop exits once it wakes.
            this.interrupt();
        }


    }


}
