/*
 * Static helpers that fetch, through the ActivityManager system service, the running app processes
 * and up to 100 running tasks for the given context.
 */
package com.dalvolin.husubao.data;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtils {
	/**
	 * 获取运行中的应用程序列表
	 */
	public static List<ActivityManager.RunningAppProcessInfo> getRunningProcesses(
			Context context) {
		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getRunningAppProcesses();
	}
	
	/**
	 * 获取运行中的任务列表
	 */
	public static List<ActivityManager.RunningTaskInfo> getRunningTasks2(
			Context context) {
		final ActivityManager activityManager = (ActivityManager)
				context.getSystemService(Context.ACTIVITY_SERVICE);
		// 100 is the maximum number of tasks returned; on newer Android releases this call returns
		// only the caller's own tasks.
		return activityManager.getRunningTasks(100);
	}
}
