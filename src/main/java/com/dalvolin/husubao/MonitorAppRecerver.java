/*
 * Reacts only to boot completion. After loading settings, it may initialize the app list. When the
 * boot prompt is enabled and the accelerator is not running, it opens RocketDialog in a new task
 * showing saved traffic. FlowHolder takes pending monthly stats from the app list controller. A
 * report with a positive spared value is also added to InfoManager and sent with its year and
 * month; otherwise only a flow figure is sent.
 */
package com.dalvolin.husubao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.InformationData;
import com.dalvolin.husubao.data.InfoManager;
import com.dalvolin.husubao.data.MonthlyReport;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.ui.RocketDialog;

public class MonitorAppRecerver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			AppSettings as = AppSettings.getInstance();
			as.load();
			if (as.isBoot()) {
				if (!AppListController.getInstance().isInitialized()) {
					AppListController.getInstance().init(1);
				}
				// 是否提示开机加速
				if (as.isPromptBoot() && !HuDalvoLinService.isRunning()) {
					FlowHolder flowHolder = new FlowHolder();
					if (flowHolder.isAvailable()) {
						Intent it = new Intent(context, RocketDialog.class);
						// A receiver has no activity task of its own, so Android requires this
						// flag to start an activity from it.
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MonthlyReport monthlyReport = flowHolder.getLastFlow();
						if (monthlyReport != null && monthlyReport.spared > 0) {
							InfoManager.INSTANCE.addInfo(InformationData
									.fromMonthReport(monthlyReport));
							it.putExtra("year", monthlyReport.year);
							it.putExtra("month", monthlyReport.month);
							it.putExtra("flow", monthlyReport.spared);
						} else {
							it.putExtra("flow", flowHolder.getFlow());
						}
						context.startActivity(it);
					}
				}
			}
		}
	}

	static class FlowHolder {
		private boolean available;
		private long flow;
		private MonthlyReport lastFlow;

		public FlowHolder() {
			this.available = true;
			// The stats are taken once, here at construction; the caller treats a null report as
			// having no month to show.
			lastFlow = AppListController.getInstance().takePendingStats();
		}

		public boolean isAvailable() {
			return available;
		}

		public long getFlow() {
			return flow;
		}

		public MonthlyReport getLastFlow() {
			return lastFlow;
		}
	}
}
