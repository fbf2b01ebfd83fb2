/*
 * Provides a developer screen that copies current settings and runtime singletons into its views,
 * and lets taps write edited values back into those singletons and static fields. onCreate binds
 * the views and attaches listeners first, then initData fills the spinner, the network state, the
 * node IP and the version text. Most taps are dispatched by view id in onClick to a small apply
 * method. Each apply method parses an edit box and either updates shared state or shows a toast.
 * Two actions close the screen and leave delayed work behind, a repair message or a thrown
 * exception, which runs five seconds later.
 */
package com.dalvolin.husubao.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.DefaultData;
import com.dalvolin.husubao.data.InfoManager;
import com.dalvolin.husubao.data.InformationData;
import com.dalvolin.husubao.data.MonthlyReport;
import com.dalvolin.husubao.data.NodeAddress;
import com.dalvolin.husubao.data.SparedAppList;
import com.dalvolin.husubao.data.SpeedTestHistory;
import com.dalvolin.husubao.data.SpeedTestHistory.SpeedTestRecord;
import com.dalvolin.husubao.manager.AppExiter;
import com.dalvolin.husubao.manager.FlowNoticeManager;
import com.dalvolin.husubao.netcheck.NetCheckListener;
import com.dalvolin.husubao.netcheck.NetworkCheckThread;
import com.dalvolin.husubao.repair.NetworkRepair;
import com.dalvolin.husubao.service.ServiceTimer;
import com.dalvolin.husubao.thread.AccelReminderScheduler;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.DelayTestManager;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.ui.netrepair.NetRepairRecordStore;
import com.dalvolin.husubao.ui.speedtest.FragmentSpeedTest;
import com.dalvolin.husubao.ui.speedtest.SpeedTestTask;
import com.dalvolin.husubao.ui.speedtest.SpeedTestDetailsActivity;
import com.dalvolin.husubao.ui.view.Switch;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.FileUtils;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Debug extends Activity implements View.OnClickListener {
	private TextView nodeIpText;
	private TextView compressStateText;
	EditText nodeIpEdit;
	EditText analyzeIpEdit;
	private EditText nodeTestPercentEdit;
	private EditText speedTestUrlEdit;
	private Switch compressAllSwitch;
	private Switch errorLogSwitch;
	private Switch testUrlSwitch;
	private CheckBox shortTimeCheck;
	private View onScreenLockButton;
	private View onScreenOpenButton;
	private View networkCheckButton;
	private View networkCheckStopButton;
	/**
	 * Text of the node address last shown or applied. It stays empty until showNodeIp finds a
	 * node. applyNodeIp compares the typed value against it, so re-entering the same address
	 * succeeds without rebuilding it.
	 */
	private String currNodeIp = "";
	private EditText delayDetectEdit;
	private EditText vpnCloseTimeUnitEdit;
	private EditText vpnCloseRatioEdit;

	/**
	 * A single instance is created with the activity before onCreate runs, and it is shared by the
	 * compress-all, error-log and both lock-screen switches.
	 */
	private Switch.OnSwitchChangeListener switchListener = new DebugSwitchListener(this);

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.debug);
		bindViews();
		// bindViews must run first, because initData uses testUrlSwitch, compressAllSwitch and
		// nodeIpText, which are only assigned there.
		initData();
	}

	private void initData() {
		initLogLevelSpinner();
		refreshNetworkState();
		showNodeIp();
		testUrlSwitch.setCheckStyle(AppSettings.getInstance().isOpenTestServer());
		testUrlSwitch.setOnChangedListener(new ServerSwitchListener(this));
		TextView tv = (TextView) findViewById(R.id.client_res_version);
		DefaultData defaultData = DefaultData.load();
		// When load returns null, the version line shows a placeholder instead of the three
		// numbers.
		if (defaultData == null) {
			tv.setText("客户端资源版本未获取到");
		} else {
			tv.setText(String.format("应用版本：%d\n游戏版本：%d\n节点版本：%d",
					defaultData.getAppver(),
					defaultData.getGamever(),
					defaultData.getNodever()));
		}
	}

	private void bindViews() {
		findViewById(R.id.button_netspeed).setOnClickListener(this);
		findViewById(R.id.button_test_vpntimer).setOnClickListener(this);
		findViewById(R.id.button_read_traffic).setOnClickListener(this);
		nodeIpEdit = (EditText) findViewById(R.id.edit_node_ip);
		nodeIpText = (TextView) findViewById(R.id.text_node_ip);
		compressStateText = (TextView) findViewById(R.id.text_compress_state);
		analyzeIpEdit = (EditText) findViewById(R.id.edit_anayzle_ip);
		compressAllSwitch = (Switch) findViewById(R.id.switch_compress_all);
		compressAllSwitch.setOnChangedListener(switchListener);
		errorLogSwitch = (Switch) findViewById(R.id.switch_error_log);
		errorLogSwitch.setCheckStyle(AppSettings.getInstance().isHandlerError());
		errorLogSwitch.setOnChangedListener(switchListener);
		testUrlSwitch = (Switch) findViewById(R.id.switch_test_url);
		shortTimeCheck = (CheckBox) findViewById(R.id.debug_check_short_time_check_newdata);
		shortTimeCheck.setChecked(AppListController.INSTANCE.isIntervalCustom());
		nodeTestPercentEdit = (EditText) findViewById(R.id.debug_editbox_node_test_percent);
		showTestPercent();
		onScreenLockButton = findViewById(R.id.button_onscreenlock);
		onScreenLockButton.setOnClickListener(this);
		onScreenOpenButton = findViewById(R.id.button_onscreenopen);
		onScreenOpenButton.setOnClickListener(this);
		networkCheckButton = findViewById(R.id.button_network_check);
		networkCheckButton.setOnClickListener(this);
		networkCheckStopButton = findViewById(R.id.button_network_check_stop);
		networkCheckStopButton.setOnClickListener(this);
		speedTestUrlEdit = (EditText) findViewById(R.id.debug_edit_speedtest_url);
		// The servers are joined as host plus path with commas, and the port is dropped. For
		// example, hosts "a.com" with "/x" and "b.com" with "/" become "a.com/x,b.com/".
		// applySpeedTestUrl parses this same format back and always uses port 80.
		List<SpeedTestTask.TestServer> urls = FragmentSpeedTest.getServers();
		StringBuilder sb = new StringBuilder(256);
		for (SpeedTestTask.TestServer server : urls) {
			sb.append(server.host + server.path);
			sb.append(',');
		}
		// This removes only the trailing separator. For an empty list the builder has length 0 and
		// the box is left empty.
		if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
		this.speedTestUrlEdit.setText(sb.toString());
		this.delayDetectEdit = (EditText) findViewById(R.id.debug_edit_delay_detect_value);
		Integer forcedDelay = DelayTestManager.INSTANCE.getForcedDelay();
		// No forced delay is shown as an empty box, and applyDelayDetect treats an empty box as
		// clearing the forced delay.
		if (forcedDelay == null) {
			this.delayDetectEdit.setText("");
		} else {
			this.delayDetectEdit.setText(forcedDelay.toString());
		}
		this.vpnCloseTimeUnitEdit = (EditText) findViewById(R.id.debug_edit_vpnclosecheck_time_unit);
		// checkInterval is held in milliseconds but edited in seconds, and integer division
		// truncates: 90500 ms shows as 90. applyVpnCloseCheck multiplies the value back by 1000.
		this.vpnCloseTimeUnitEdit.setText(String.valueOf(AccelReminderScheduler.checkInterval / 1000L));
		this.vpnCloseRatioEdit = (EditText) findViewById(R.id.debug_edit_vpnclosecheck_ratio);
		this.vpnCloseRatioEdit.setText(String.valueOf(AccelReminderScheduler.idleFactor));
		Switch testLockScreenSwitch = (Switch) findViewById(R.id.switch_testlockscreen);
		testLockScreenSwitch.setCheckStyle(AppSettings.getInstance().isDialogFlag());
		testLockScreenSwitch.setOnChangedListener(this.switchListener);

		Switch testlockScreen1 = (Switch) findViewById(R.id.switch_testlockscreen_remind);
		testlockScreen1.setCheckStyle(AppSettings.getInstance().isInactiveFlag());
		testlockScreen1.setOnChangedListener(this.switchListener);
		findViewById(R.id.time_unit_confirm).setOnClickListener(new TimeUnitClickListener(this));
	}

	/**
	 * Writes the four NetworkRepair thresholds in a fixed order. saveNodeTestPercent reads them
	 * back by position in that same order, for example "10,20,30,40".
	 */
	private void showTestPercent() {
		String text = String.format("%d,%d,%d,%d",
				NetworkRepair.threshold2G,
				NetworkRepair.defaultThreshold,
				NetworkRepair.wifiThreshold,
				NetworkRepair.wifiWeakSignal);
		this.nodeTestPercentEdit.setText(text);
	}

	private void refreshNetworkState() {
		compressAllSwitch.setCheckStyle(AppSettings.getInstance().isAutoConnect());
		String compressState;
		// Any connected network that is not WiFi is labelled "3G". Having no connection shows
		// "不可用".
		if (NetManager.getInstance().isNetworkConnected()) {
			compressState = NetManager.getInstance().isWifi() ? "WiFi" : "3G";
		} else {
			compressState = "不可用";
		}
		compressStateText.setText(compressState);
	}

	/**
	 * 显示节点 IP 地址
	 */
	private void showNodeIp() {
		NodeAddress currNodeIP = NetManager.getInstance().getCurrNodeIP();
		// With no current node, the views keep their layout text and currNodeIp stays as it was.
		if (currNodeIP == null) return;
		currNodeIp = currNodeIP.toString();
		if (!TextUtils.isEmpty(currNodeIp)) {
			nodeIpText.setText(currNodeIP.toString());
			nodeIpEdit.setHint(currNodeIP.toString());

		} else
			currNodeIp = "";

	}

	private void initLogLevelSpinner() {
		Spinner spinner = (Spinner) findViewById(R.id.spinner_loglevel);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.log_level, android.R.layout.simple_spinner_item);
		spinner.setAdapter(adapter);
		// The saved mode is treated as 1-based while spinner positions are 0-based, so the result
		// is clamped into range. With five entries, mode 0 selects position 0 and mode 9 selects
		// position 4.
		int index = AppSettings.getInstance().getSpeedMode() - 1;
		if (index < 0) index = 0;
		else if (index >= adapter.getCount()) index = adapter.getCount() - 1;
		spinner.setSelection(index);
		spinner.setOnItemSelectedListener(new LogLevelSelectListener(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_set_node_ip:
				// applyNodeIp's boolean result picks between the success and failure wording of
				// the toast.
				UIUtils.showToast(-1, String.format("IP节点设置%s", applyNodeIp() ? "成功" : "失败"));
				break;
			case R.id.button_onscreenlock:
				LockScreenFlowManager.INSTANCE.start();
				break;
			case R.id.button_onscreenopen:
				LockScreenFlowManager.INSTANCE.onScreenUnlocked();
				break;
			case R.id.button_netspeed:
				UIUtils.turnActivity(this, DebugNetSpeed.class);
				break;
			case R.id.button_test_vpntimer:
				ServiceTimer.INSTANCE.setOffset(true);
				break;
			case R.id.button_network_check:
				// startup is called before the event sender is fetched and started with a logging
				// listener. The stop button only stops the sender.
				NetworkCheckThread.startup();
				NetworkCheckThread.getEventSender().start(new NetCheckListener.LogNetCheckListener(), true);
				break;
			case R.id.button_network_check_stop:
				NetworkCheckThread.getEventSender().stop();
				break;
			case R.id.button_read_traffic:
				UIUtils.turnActivity(this, AppTrafficActivity.class);
				break;
			case R.id.button_gamedelay: {
				String value = ((EditText) findViewById(R.id.edit_gamedelay)).getText().toString();
				try {
					// An empty box passes null to setRecommendId. Non-numeric text shows a toast
					// and leaves the setting as it was.
					Integer delay = TextUtils.isEmpty(value) ? null : Integer.valueOf(value);
					AppSettings.getInstance().setRecommendId(delay);
				} catch (NumberFormatException ex) {
					UIUtils.showToast(-1, "Invalid delay value");
				}
				break;
			}
			case R.id.button_set_anayzle_ip:
				applyAnalyzeIp();
				// applyAnalyzeIp returns nothing, so this toast appears whether the box was filled
				// or empty.
				UIUtils.showToast(-1, "设置成功");
				break;
			case R.id.button_read_install_app:
				UIUtils.turnActivity(this, ReadInstallApp.class);
				break;
			case R.id.button_read_errorlog:
				UIUtils.turnActivity(this, ErrorLog.class);
				break;
			case R.id.button_clear: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("清除数据").setMessage("是否清除数据？");
				// Only a positive button is set, so dismissing the dialog any other way leaves the
				// data in place.
				builder.setPositiveButton("清除", new DebugDialogClickListener(this));
				builder.show();
				break;
			}
			case R.id.debug_button_build_test_information:
				generateTestData();
				break;
			case R.id.debug_check_short_time_check_newdata:
				AppListController.INSTANCE.setCheckInterval(shortTimeCheck.isChecked());
				break;
			case R.id.button_debug_popup_repair_after_5_seconds:
				// Removing any queued repair message first means repeated taps leave only one
				// pending, which fires 5 seconds after this screen closes.
				AppListController.INSTANCE.removeMessages(AppListController.MSG_NETWORK_REPAIR);
				AppListController.INSTANCE.sendEmptyMessageDelayed(AppListController.MSG_NETWORK_REPAIR, 5000);
				finish();
				break;
			case R.id.debug_save_node_test_percent:
				saveNodeTestPercent();
				break;
			case R.id.debug_button_clear_speed_test_history:
				SpeedTestHistory.INSTANCE.clear();
				break;
			case R.id.debug_button_clear_net_repair_history:
				NetRepairRecordStore.INSTANCE.clear();
				break;
			case R.id.debug_button_speed_show_result:
				try {
					String sSpeedKB = ((EditText) findViewById(R.id.debug_edit_speed_value)).getText().toString();
					String sNetType = ((EditText) findViewById(R.id.debug_edit_net_type)).getText().toString();
					String sDelay = ((EditText) findViewById(R.id.debug_edit_delay_value)).getText().toString();
					// The typed value is in KB: "100" becomes 102400. Inputs of 2097152 KB or more
					// overflow int and can wrap, and a negative result is skipped silently by the
					// check below.
					int bps = Integer.parseInt(sSpeedKB) * 1024;
					int netType = Integer.parseInt(sNetType);
					int delay = Integer.parseInt(sDelay);
					if (bps >= 0) {
						// The record is stored in history before the details screen opens. The
						// same object is passed as the "speedtestData" extra.
						SpeedTestRecord started = new SpeedTestRecord(
								System.currentTimeMillis(),
								bps,
								delay,
								85,
								netType,
								"测试");
						SpeedTestHistory.INSTANCE.add(started);
						Intent intent = new Intent(this, SpeedTestDetailsActivity.class);
						intent.putExtra("speedtestData", started);
						startActivity(intent);
					}
				} catch (NumberFormatException ex) {
					UIUtils.showToast(-1, "Invalid speed value");
				}
				break;
			case R.id.debug_button_speedtest_set_url:
				applySpeedTestUrl();
				break;
			case R.id.debug_button_delay_detect_set_value:
				applyDelayDetect();
				break;
			case R.id.debug_raise_exception:
				// The handler is created here on the UI thread, so it uses that thread's looper.
				// Its exception is therefore thrown on the UI thread five seconds later, after
				// this screen has finished.
				new RaiseErrorHandler().sendEmptyMessageDelayed(1, 5000);
				finish();
				break;
			case R.id.debug_thread_time:
				startActivity(new Intent(this, ThreadTimeActivity.class));
				break;
			case R.id.debug_button_toast:
				SpeedupToast.show(-1, "网速大师正在为 一二三四五六七 加速省流量", "一二三四五六七 正在加速省流量");
				break;
			case R.id.debug_button_test_notice:
				FlowNoticeManager.showFeedbackNotice();
				FlowNoticeManager.showVpnNotice(5, "长时间未开启VPN", "点击进入主界面并尝试开启VPN");
				// The quota figure is a random whole number from 0 to 999.
				FlowNoticeManager.showOverQuotaNotice((int) (Math.random() * 1000.0));
				FlowNoticeManager.showVpnNotice(4, "有新应用支持", "点击进入主界面并尝试开启VPN");
				break;
			case R.id.debug_button_vpnclosecheck_time_unit:
				applyVpnCloseCheck();
				break;
			default:
				break;
		}
	}

	/**
	 * Both boxes must convert to values above zero, otherwise nothing changes. For example, unit
	 * 30 and ratio 3 set checkInterval to 30000 ms and idleFactor to 3.
	 */
	private void applyVpnCloseCheck() {
		String unitString = this.vpnCloseTimeUnitEdit.getText().toString();
		String radioString = this.vpnCloseRatioEdit.getText().toString();
		long unit = StringUtils.toLong(unitString);
		long radio = StringUtils.toLong(radioString);
		if (unit > 0 && radio > 0) {
			AccelReminderScheduler.checkInterval = unit * 1000L;
			AccelReminderScheduler.idleFactor = radio;
			UIUtils.showToast(-1, String.format("时间单位%d秒设置成功,比率%d倍设置成功", unit,radio));
			// start is called again only when the scheduler is already running, so a stopped
			// scheduler stays stopped under the new values.
			if (AccelReminderScheduler.instance.isRunning()) {
				AccelReminderScheduler.instance.start();
			}
		} else {
			UIUtils.showToast(-1, "无效的时间单位");
		}
	}

	private void applyDelayDetect() {
		String value = this.delayDetectEdit.getText().toString().trim();
		// After trimming, a valid integer is stored and written back in normalised form, so " 007"
		// becomes "7". The early return skips the clearing below. Empty or unparsable text falls
		// through and clears the forced delay and the box.
		if (value.length() != 0) {
			try {
				int delayOffset = Integer.parseInt(value);
				DelayTestManager.INSTANCE.setForcedDelay(delayOffset);
				this.delayDetectEdit.setText(Integer.toString(delayOffset));
				return;
			} catch (NumberFormatException ex) {
				// Do nothing
			}
		}
		DelayTestManager.INSTANCE.setForcedDelay(null);
		delayDetectEdit.setText("");
	}

	private void applySpeedTestUrl() {
		String value = this.speedTestUrlEdit.getText().toString().trim();
		if (value.length() >= 1) {
			// Only one trailing comma is stripped. split then drops any trailing empty entries, so
			// "a,," still yields the single entry "a".
			if (value.charAt(value.length() - 1) == ',') value = value.substring(0, value.length() - 1);
			this.speedTestUrlEdit.setText(value);
			String[] urls = value.split(",");
			List<SpeedTestTask.TestServer> servers = new ArrayList<SpeedTestTask.TestServer>(urls.length);
			String host;
			String path;
			for (String url : urls) {
				// Each entry is split at its first slash: "h.com/a/b" gives host "h.com" and path
				// "/a/b". An entry with no slash gets path "/". An entry that starts with a slash
				// aborts the whole list.
				int index = url.indexOf('/');
				if (index < 0) {
					host = url;
					path = "/";
				} else if (index > 0) {
					host = url.substring(0, index);
					path = url.substring(index);
				} else {
					UIUtils.showToast(-1, "Invalid URL: " + url);
					return;
				}
				servers.add(new SpeedTestTask.TestServer(host, 80, path));
			}
			// Servers are replaced only after every entry has parsed, so an aborted list leaves
			// the previous servers in place.
			FragmentSpeedTest.setServers(servers);
			UIUtils.showToast(-1, "已成功设置");
		} else {
			UIUtils.showToast(-1, "URL list is null");
		}
	}

	private void saveNodeTestPercent() {
		String value = this.nodeTestPercentEdit.getText().toString();
		String[] parts = value.split(",");
		// Exactly four parts are required, and each must parse as a non-negative int with no
		// spaces. If any check fails, all four thresholds keep their old values. For example,
		// "10,20,-1,5" is rejected.
		if (parts.length == 4) {
			int[] numbers = new int[parts.length];
			boolean isValid = true;
			for (int i = 0; i < parts.length; ++i) {
				try {
					numbers[i] = Integer.parseInt(parts[i]);
					if (numbers[i] < 0) {
						isValid = false;
						break;
					}
				} catch (NumberFormatException ex) {
					isValid = false;
					break;
				}
			}
			if (isValid) {
				NetworkRepair.threshold2G = numbers[0];
				NetworkRepair.defaultThreshold = numbers[1];
				NetworkRepair.wifiThreshold = numbers[2];
				NetworkRepair.wifiWeakSignal = numbers[3];
			}
		}
		// This runs whether or not the input was accepted, so rejected text is replaced by the
		// current values.
		showTestPercent();
	}

	private void addTestTraffic(List<InformationData> td) {

		List<String> packages = new ArrayList<String>(5);
		int count = 0;
		// Up to five package names are taken in the map's key-set iteration order. An empty map
		// yields reports with empty app lists.
		Iterable<String> keyIter = AppListController.INSTANCE.getAppMap().keySet();
		for (String key : keyIter) {
			packages.add(key);
			if (++count >= 5) break;
		}
		Calendar cal = Calendar.getInstance();
		// The reports start three months back and step forward one month at a time. In June this
		// produces March, April and May. Calendar months are 0-based, hence the +1 below.
		cal.add(Calendar.MONTH, -3);
		final int MAX_MONTH_RECORDS = 3;
		for (int sCount = 0; sCount < MAX_MONTH_RECORDS; ++sCount) {
			SparedAppList saList = new SparedAppList(5);
			long monthGameTotal = 0;
			for (String pkgName : packages) {
				// The first value is a random amount below 20 MiB. The second value adds up to 10
				// MiB more on top of it. The monthly total is the sum of the first values plus up
				// to 5 MiB.
				long appGame = Double.valueOf(Math.random() * 1024 * 1024 * 20).longValue();
				SparedAppList.SparedApp app = new SparedAppList.SparedApp(
						pkgName,
						appGame,
						appGame + Double.valueOf(Math.random() * 1024 * 1024 * 10).longValue());
				saList.add(app);
				monthGameTotal += appGame;
			}
			MonthlyReport report = new MonthlyReport(
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1,
					monthGameTotal + Double.valueOf(Math.random() * 1024 * 1024 * 5).longValue(),
					saList);
			td.add(InformationData.fromMonthReport(report));
			cal.add(Calendar.MONTH, 1);
		}
	}

	/**
	 * 生成一些测试数据
	 */
	private void generateTestData() {
		// The about item is added on its own, before the batch of traffic and dated items.
		InfoManager.INSTANCE.addInfo(InformationData.createAboutItem());
		List<InformationData> list = new ArrayList<InformationData>(30);
		addTestTraffic(list);
		// Each offset is subtracted from the current time. The negative first entry dates an item
		// one hour ahead. The rest run from now back to 73 hours ago, and 3600000 - 50 lands just
		// under one hour.
		long[] curTimes = new long[] {
				-3600L * 1000L,
				0L,
				30L * 1000L,
				70L * 1000L,
				3600L * 1000L - 50L,
				12L * 3600L * 1000L,
				17L * 3600L * 1000L,
				25L * 3600L * 1000L,
				50L * 3600L * 1000L,
				73L * 3600L * 1000L,
		};
		for (int i = 0; i < curTimes.length; ++i) {
			long timeStamp = System.currentTimeMillis() - curTimes[i];
			Date date = CalendarUtils.calendarLocal_FromMilliseconds(timeStamp).getTime();
			InformationData data = new InformationData(null, 4,
					"本月流量简报",
					String.format("唵嘛呢叭咪吽: \n%s", StringUtils.formatDateTime(date)),
					timeStamp);
			list.add(data);
		}
		InfoManager.INSTANCE.addInfos(list);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
				.setMessage("测试消息已生成");
		builder.create().show();
	}

	/**
	 * 应用设置过滤IP
	 */
	public void applyAnalyzeIp() {
		// Non-empty text sets both the analyze IP and the target to the same string. Empty text
		// clears only the target and leaves the IP as it was.
		if (!android.text.TextUtils.isEmpty(analyzeIpEdit.getText().toString())) {
			VpnLooperThread.getSender().setAnalyzeIp(analyzeIpEdit.getText().toString());
			VpnLooperThread.getSender().setAnalyzeTarget(analyzeIpEdit.getText().toString());
		} else {
			VpnLooperThread.getSender().setAnalyzeTarget(null);
		}
	}

	public boolean applyNodeIp() {
		final String value = nodeIpEdit.getText().toString();
		// An unchanged value succeeds without touching the VPN thread or NetManager.
		if (value.equals(currNodeIp)) return true;
		if (value.length() < 7) return false;
		// The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
		// "10.0.0.1." still yields four parts.
		String[] parts = value.split("\\.");
		if (parts.length != 4) return false;
		try {
			NodeAddress nodeAddress = new NodeAddress(
					Integer.valueOf(parts[0]),
					Integer.valueOf(parts[1]),
					Integer.valueOf(parts[2]),
					Integer.valueOf(parts[3]));
			// 设置节点到VPN线程中
			VpnLooperThread.getSender().setNodeIp(nodeAddress);
			UIUtils.showToast(-1, "新节点IP为" + value);
			// 设置节点到NetManager中
			NetManager.getInstance().setCurrNodeIP(nodeAddress);
			// The local state and the label are updated only after both setters have been called.
			// A parse failure therefore changes nothing and returns false.
			currNodeIp = value;
			nodeIpText.setText(value);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Deletes the data directory and clears the "system" preferences before exiting the app.
	 * commit writes synchronously, so the clear is saved before the exit.
	 */
	final void clearAllData() {
		FileUtils.deleteFolder(FileUtils.getDataFileDirectory());
		SharedPreferences sp = getSharedPreferences("system", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
		AppExiter.exitApp();
	}

	/**
	 * Static, so it holds no reference to the activity, which has already finished by the time the
	 * message arrives. Any message it handles throws.
	 */
	private static class RaiseErrorHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			throw new NullPointerException("This is a test!");
		}
	}
}
