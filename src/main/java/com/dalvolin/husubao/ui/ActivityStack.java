/*
 * Keeps a stack of weak references to open activities and forwards resume and pause events to
 * Umeng analytics. pushActivity adds an entry, and an activity leaves the stack again when it
 * stops or is destroyed, so finishAll reaches only activities that have not yet stopped. Weak
 * references let a collected activity drop out without the stack keeping it alive.
 */
package com.dalvolin.husubao.ui;

import android.app.Activity;

import com.dalvolin.husubao.SingletonStub;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

public class ActivityStack {

	private static final Stack<WeakReference<Activity>> activityStack = new Stack<WeakReference<Activity>>();

	public static void pushActivity(Activity act) {
		activityStack.push(new WeakReference<Activity>(act));
	}

	public static void onActivityResumed(Activity a) {
		MobclickAgent.onResume(a);
		SingletonStub.INSTANCE.start();
	}

	public static void onActivityPaused(Activity a) {
		MobclickAgent.onPause(a);
	}

	private static void removeActivity(Activity activity) {
		Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
		Activity va;
		while (iterator.hasNext()) {
			va = iterator.next().get();
			// Also drops references whose activity has been collected, so every removal prunes the
			// stack; an activity pushed twice loses all of its entries.
			if (va == null || va == activity) {
				iterator.remove();
			}
		}
	}

	public static void onActivityDestroyed(Activity activity) {
		removeActivity(activity);
	}

	public static void onActivityStopped(Activity activity) {
		removeActivity(activity);
	}

	public static void finishAll() {
		Activity a;
		WeakReference<Activity> activityRef;
		while (!activityStack.empty()) {
			activityRef = activityStack.pop();
			if (activityRef != null) {
				a = activityRef.get();
				if (a != null && !a.isFinishing()) {
					a.finish();
				}
			}
		}
	}
}
