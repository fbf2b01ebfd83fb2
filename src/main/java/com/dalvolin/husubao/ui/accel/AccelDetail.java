/*
 * Shows the accelerated-apps screen as a list with two modes, switched by the running and stopped
 * radio buttons. refreshList is the central path: it reads the running summary from
 * AppListController and passes it to FlowNoticeManager. It then fills a fresh item list for the
 * current mode, sets the title status text from the application state, and hands the list to the
 * adapter. Between onStart and onStop the activity observes DelayTestManager, whose updates only
 * redraw the rows, and EventBus, where network, VPN and app-count events rebuild the list.
 */
package com.dalvolin.husubao.ui.accel;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AccelApp;
import com.dalvolin.husubao.data.ActionGroup;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.DelayTestManager;
import com.dalvolin.husubao.manager.FlowNoticeManager;
import com.dalvolin.husubao.ui.LoadDelay;
import com.dalvolin.husubao.ui.adapter.AccelAppAdapter;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.ApplicationState;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * “游戏加速”活动的主视图。
 * 
 */
public class AccelDetail extends LoadDelay implements Observer {

	/**
	 * showAccel lists the running summary's items and showTotal lists getNotRunningApps;
	 * reportViewClick and updateModeButtons also branch on this value.
	 */
	enum DisplayMode {
		showAccel, showTotal
	}

	private List<AccelApp> appItems;
	private AccelAppAdapter adapter;
	ListView listView;

	/*
	 * view
	 */
	private TextView titleView;
	private RadioButton runningButton, stopButton;
	/**
	 * Assigned showAccel in initData; before that it is null, and refreshList then takes the
	 * running-items branch because null is not showTotal.
	 */
	DisplayMode displayMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.tab_speed);

		// report count
		ActionGroup as = AppListController.INSTANCE.getRunningSummary();
		// Sends "1" when the running summary has any items and "0" otherwise, so a size of 3
		// reports "1".
		MobclickAgent.onEvent(this, "activity_speedup",
				String.valueOf(as.size > 0 ? 1 : 0));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Skipped while the inherited loading flag is set; refreshList dereferences listView,
		// which initData assigns.
		if (!loading) {
			refreshList();
		}
		// These registrations pair with the removals in onStop, so updates arrive only while the
		// activity is started.
		DelayTestManager.INSTANCE.addObserver(this);
		EventBus.addObserver(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.removeObserver(this);
		DelayTestManager.INSTANCE.deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// EventBus notifications carry an EventBus.EventType as their data, and the cast depends
		// on that.
		if (EventBus.isBus(observable)) {
			onAppEvent((EventBus.EventType) data);
		} else if (observable instanceof DelayTestManager) {
			// Delay results only change what existing rows display, so the adapter is redrawn
			// without rebuilding the list; the null checks cover notifications that arrive before
			// initData.
			if (listView != null && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void onAppEvent(EventBus.EventType et) {
		switch (et) {
		case VpnConnected:
		case VpnDisconnected:
		case NetChange:
		case APStateChange:
		case AppCountChange:
			// Guards against events arriving before initData sets listView, because refreshList
			// dereferences it.
			if (listView != null) {
				this.refreshList();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initData() {
		// Layout inflation and view lookup happen here, because initViews is empty.
		setContentView(R.layout.accel_detail);
		titleView = (TextView) findViewById(R.id.text_title);
		runningButton = (RadioButton) findViewById(R.id.accel_detail_running);
		stopButton = (RadioButton) findViewById(R.id.accel_detail_stoping);
		listView = (ListView) findViewById(R.id.accel_list);
		listView.setOnScrollListener(new AccelDetailScrollListener(this));

		// init mode
		displayMode = DisplayMode.showAccel;
		// The first fill runs before the click listeners are attached, so the initial list is
		// always in showAccel mode.
		refreshList();

		// set click event
		runningButton.setOnClickListener(new ShowAccelClickListener(this));
		stopButton.setOnClickListener(new ShowTotalClickListener(this));
	}

	@Override
	protected void refreshContent() {

	}

	/** 上报统计数据 */
	final void reportViewClick() {
		String eventId = displayMode == DisplayMode.showTotal ? "click_view_acting"
				: "click_view_non-acting";
		MobclickAgent.onEvent(this.getApplicationContext(), eventId);

		// Records 17 for the total view and 18 for the accel view, both under key 27.
		int statisticsData = displayMode == DisplayMode.showTotal ? 17 : 18;
		UserActionManager.INSTANCE.recordValue(
				27, statisticsData);
	}

	/** 刷新mode按钮 */
	final void updateModeButtons() {
		// The selected mode's button gets a solid color_wsds_9 background with color_wsds_15 text,
		// and the other button gets the drawable background with color_wsds_9 text; showTotal
		// mirrors this.
		if (displayMode == DisplayMode.showAccel) {
			runningButton.setBackgroundColor(this.getResources().getColor(
					R.color.color_wsds_9));
			stopButton.setBackgroundResource(R.drawable.accel_detail_top_button_bg);
			runningButton.setTextColor(this.getResources().getColor(
					R.color.color_wsds_15));
			stopButton.setTextColor(this.getResources().getColor(
					R.color.color_wsds_9));
		} else {
			runningButton.setBackgroundResource(R.drawable.accel_detail_top_button_bg);
			stopButton.setBackgroundColor(this.getResources().getColor(
					R.color.color_wsds_9));
			runningButton.setTextColor(this.getResources().getColor(
					R.color.color_wsds_9));
			stopButton.setTextColor(this.getResources().getColor(
					R.color.color_wsds_15));
		}
	}

	/** 刷新列表 */
	final int refreshList() {
		// A new list is built on every call instead of mutating the adapter's list. The return
		// value is the running summary size in either mode, so with 5 running apps in showTotal it
		// still returns 5.
		ActionGroup as = AppListController.INSTANCE.getRunningSummary();
		appItems = new ArrayList<AccelApp>();
		FlowNoticeManager.INSTANCE.updateData(as);

		if (displayMode == DisplayMode.showTotal) {
			appItems.addAll(AppListController.INSTANCE.getNotRunningApps());
		} else {
			appItems.addAll(as.getItems());
		}

		updateStatusText(as);
		updateAdapter(appItems);
		// Every refresh scrolls back to the first row.
		listView.setSelection(0);

		return as.size;
	}

	/*
	 * Private
	 */
	private void updateStatusText(ActionGroup as) {
		String text = "";
		// States not listed here leave text empty, which clears the title.
		switch (ApplicationState.instance.getCurrentState()) {
		case VPN_OFF_SEVEN:
		case AIRPHONE_ON_TWO:
		case AIRPHONE_OFF_ONE:
			text = "加速服务未开启";
			break;
		case WAP_ON_SIX:
		case WAP_OFF_FIVE: {
			// getGroupType is used as the app count and getGroupId as the game count. For example,
			// 4 and 2 give "4个应用，2个游戏正在运行", 0 and 2 give "2个游戏正在运行", and 0 and 0 give the
			// no-programs text.
			int totalCount = as.getGroupType();
			int running = as.getGroupId();
			if (running > 0 && totalCount > 0)
				text = String.format("%d个应用，%d个游戏正在运行", totalCount, running);
			else if (totalCount > 0)
				text = String.format("%d个应用正在运行", totalCount);
			else if (running > 0)
				text = String.format("%d个游戏正在运行", running);
			else
				text = "没有加速程序正在运行";
			break;
		}
		case VPN_ON_THREE:
			text = "网络已断开，加速服务已暂停";
			break;
		case WIFIAP_OFF_FOUR:
			text = "使用WiFi热点，加速服务暂停";
			break;
		}
		titleView.setText(text);
	}

	private void updateAdapter(List<AccelApp> items) {
		// The first call creates the adapter and attaches it; later calls pass the new list to
		// setData, keeping the same adapter on the ListView.
		if (adapter == null) {
			adapter = new AccelAppAdapter(this, items);
			listView.setAdapter(adapter);
		} else {
			adapter.setData(items);
		}
	}

}
