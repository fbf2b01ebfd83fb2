/*
 * Runs one background thread that wakes once a minute and uses a tick counter to pick periodic
 * work. Every 2nd tick it posts a start failure through AppListController, every 7th it calls the
 * VPN sender's onPeriodicCheck, and every 61st it calls SingletonStub's stop. start does nothing
 * while a thread is recorded. Stopping takes requestStop, then stopAndWait, which clears the
 * reference so a later start creates a new thread.
 */
package com.dalvolin.husubao.thread;

import com.dalvolin.husubao.SingletonStub;

public class Monitor {

	public static final Monitor instance = new Monitor();

	private MonitorThread monitorThread;

	public final static void start() {
		if (instance.monitorThread == null) {
			instance.monitorThread = new MonitorThread();
			instance.monitorThread.start();
		}
	}

	public final static void requestStop() {
		MonitorThread thread = instance.monitorThread;
		if (thread != null) {
			// The flag is set before the interrupt, so the thread woken from sleep sees it at the
			// second check and exits without running any task.
			thread.stopRequested = true;
			thread.interrupt();
		}
	}

	public final static void stopAndWait(long millis) {
		MonitorThread thread = instance.monitorThread;
		if (thread != null) {
			try {
				thread.join(millis);
			} catch (InterruptedException e) {
				// No Op
			}
			// Cleared even if the join timed out with the thread still running.
			instance.monitorThread = null;
		}
	}

	private Monitor() {}

	private static class MonitorThread extends Thread {

		private volatile boolean stopRequested;

		public MonitorThread() {
			super("Monitor");
		}

		@Override
		public void run() {
			int cnt = 0;
			while (!this.stopRequested) {
				try {
					sleep(1000 * 60);
				} catch (InterruptedException e) {
					// do nothing
				}
				if (this.stopRequested) {
					break;
				}
				++cnt;
				// With one tick per minute, cnt 14 runs the 2nd and 7th tasks, and cnt 122 runs
				// the 2nd and 61st tasks.
				if ((cnt & 1) == 0) {
					AppListController aCtl = AppListController.getInstance();
					aCtl.postStartFailed();
				}
				if (cnt % 7 == 0) {
					VpnLooperThread.getSender().onPeriodicCheck();
				}
				if (cnt % 61 == 0) {
					SingletonStub.INSTANCE.stop();
				}
			}
		}
	}
}
