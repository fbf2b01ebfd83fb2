/*
 * Listens for system broadcasts through one shared receiver instance and turns them into app
 * reactions. init registers that instance once for several groups of actions: package install and
 * removal, connectivity, hotspot, airplane mode, storage mount, screen on and off, brightness and
 * Wi-Fi state. It also seeds the mount flag. onReceive ignores everything until the app list
 * controller is initialized. After that it routes each action to a handler, which updates the app
 * list, the network manager or the VPN service and posts an EventBus event for other code to react
 * to.
 */
package com.dalvolin.husubao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.ui.LockScreenFlowManager;
import com.dalvolin.husubao.utils.FileUtils;
import com.dalvolin.husubao.utils.LogUtil;
import com.dalvolin.husubao.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

public class DynamicRecerver extends BroadcastReceiver {

	/**
	 * The only instance. The constructor is private, so every registration in init and every read
	 * of the mount flag go through this object.
	 */
	private static DynamicRecerver instance = new DynamicRecerver();

	/**
	 * Guards init so the receiver is never registered twice for the same filters.
	 */
	private boolean init_completed = false;

	/**
	 * Last known storage state. It is seeded in init from FileUtils, then flipped in onReceive
	 * only on a real mount or unmount transition.
	 */
	private boolean mediaMounted;

	/**
	 * Reads the cached flag, so before init has run it returns false.
	 */
	public static boolean doesMediaMounted() {
		return instance.mediaMounted;
	}

	private DynamicRecerver() {
		super();
	}

	/**
	 * 初始化广播监听（只执行一次）
	 */
	public static void init() {
		if (instance.init_completed) {
			return;
		}
		// Set before any registration, so a second call returns at once even if a later
		// registerReceiver call throws.
		instance.init_completed = true;
		Context context = AppContext.getInstance().getContext();
		IntentFilter app_filter = new IntentFilter();
		app_filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		app_filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		app_filter.addDataScheme("package");
		// register the broadcast receiver to receive the action
		// intent.ACTION_PACKAGE_ADDED & intent.ACTION_PACKAGE_REMOVED
		context.registerReceiver(instance, app_filter);

		IntentFilter conn_filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		context.registerReceiver(instance, conn_filter);

		IntentFilter wifi_ap_filter = new IntentFilter(
				"android.net.wifi.WIFI_AP_STATE_CHANGED");
		context.registerReceiver(instance, wifi_ap_filter);

		IntentFilter airplane_mode_filter = new IntentFilter(
				Intent.ACTION_AIRPLANE_MODE_CHANGED);
		context.registerReceiver(instance, airplane_mode_filter);

		IntentFilter sdcard_filter = new IntentFilter();
		sdcard_filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdcard_filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Mount and unmount broadcasts carry a file: URI for the volume, so the scheme is needed
		// for them to match.
		sdcard_filter.addDataScheme("file");
		context.registerReceiver(instance, sdcard_filter);

		IntentFilter lock_screen_filter = new IntentFilter();
		lock_screen_filter.addAction(Intent.ACTION_SCREEN_ON);
		lock_screen_filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(instance, lock_screen_filter);
		
		// 亮度调节
		IntentFilter screenBrightnessModeFilter = new IntentFilter();
		// The brightness-mode setting name is used as an action string; when it arrives, onReceive
		// only logs it.
		screenBrightnessModeFilter.addAction(Settings.System.SCREEN_BRIGHTNESS_MODE);
		context.registerReceiver(instance, screenBrightnessModeFilter);
		
		// Wifi网络状态监听
		IntentFilter wifiSttaeFilter = new IntentFilter(
				"android.net.wifi.WIFI_STATE_CHANGED");
		context.registerReceiver(instance, wifiSttaeFilter);

		// Seeded last so doesMediaMounted is correct before the first mount broadcast arrives.
		instance.mediaMounted = FileUtils.isSDCardExist();
	}

	/**
	 * 分解字符串，取出某列
	 * 
	 * @param original
	 *            原字符串
	 * @param split
	 *            分割字串
	 * @param id
	 *            取出的列id
	 * @return 找到的字串
	 */
	private static String getStringField(String original, String split, int id) {
		// split takes a regular expression and drops trailing empty parts. For
		// "package:com.example.app" it gives ["package", "com.example.app"] and id 1 returns the
		// name. For "package:" it gives one part, and null is returned.
		String[] part = original.split(split);

		if (part.length <= id)
			return null;
		else
			return part[id];
	}

	/**
	 * 应用安装
	 * 
	 * @param data
	 *            安装的应用包名
	 * @param context
	 */
	private void onInstallApp(String data, Context context) {
		if (TextUtils.isEmpty(data)) {
			return;
		}

		String package_name = getStringField(data, ":", 1);

		if (package_name != null) {
			PackageManager pm = context.getPackageManager();
			try {
				// Looks the new package up to build its entry. If the package is not found, the
				// exception is swallowed and no count change is posted.
				final ApplicationInfo info = pm.getApplicationInfo(package_name, 0);
				if (info == null) {
					return;
				}
				AppEntry2 appEntry = new AppEntry2(info, pm);
				AppListController.getInstance().postInstalledApp(appEntry);
				EventBus.post(EventBus.EventType.AppCountChange);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

	/**
	 * 应用卸载
	 * 
	 * @param data
	 *            卸载的应用包名
	 */
	private void onRemoveApp(String data) {
		if (TextUtils.isEmpty(data)) {
			return;
		}
		String package_name = getStringField(data, ":", 1);

		if (package_name != null) {
			AppListController.getInstance().postRemovedApp(package_name);
		}
		// Posted even when no package name could be parsed, unlike the install path.
		EventBus.post(EventBus.EventType.AppCountChange);
	}


	private void onWifiAPStateChange(Context context, int wifi_state) {
		// Values above 10 are reduced by 10, so 13 is handled like 3 and 11 like 1. A missing
		// extra arrives as -1, is stored as is, and takes neither branch below.
		if (wifi_state > 10)
			wifi_state -= 10;
		NetManager.getInstance().setWifiAPState(wifi_state);
		EventBus.post(EventBus.EventType.APStateChange);

		if (wifi_state == 1) {
			// Only a non-manual mode leads to an automatic restart. The outcome, "succeed" or
			// "other", is sent as the analytics event value.
			if (HuDalvoLinService.getMode() != HuDalvoLinService.VpnMode.Manual
					&& !HuDalvoLinService.isRunning()) {
				// Hotspot is off and the accelerator is not running:
				// try to start it again
				String result = "other";
				int tipId = 11;
				if (HuDalvoLinService.startVpn()) {
					// VPN 开启成功
					UIUtils.showToast(tipId, "加速服务已重新开启");
					result = "succeed";
				}
				MobclickAgent.onEvent(context,
						"dialog_vpn_reconnected_mobileap", result);
			}
		} else if (wifi_state == 3) {
			// Hotspot is opened, if VPN is running, stop VPN
			if (HuDalvoLinService.isRunning()) {
				UserActionManager.INSTANCE.recordValue(28, 13);
				// Switching to a non-manual mode before showing the dialog means that when state 1
				// later arrives, the restart branch above can be taken.
				HuDalvoLinService.setMode(HuDalvoLinService.VpnMode.WifiAPActive);
		        UIUtils.DesktopIKnowDialog.show(
		                context,
		                "您刚刚开启了WiFi热点。\n由于VPN服务和WiFi热点无法同时使用，  网速大师将暂时停止服务。\n停止WiFi热点后加速服务将自动开启。 ",
		                UIUtils.DesktopIKnowDialog.Id.WifiHotPoint);
				MobclickAgent.onEvent(context,
						"dialog_vpn_disconnected_mobileap");
			}
		}
	}

	/**
	 * APN变更处理
	 * 
	 * @param context
	 *            Context
	 */
	private void checkAPN(Context context) {
		// The WAP notice is shown only while the accelerator is running; otherwise an APN change
		// causes nothing here.
		if (NetManager.isWapCurrent(context)) {
			if (HuDalvoLinService.isRunning()) {
		        UIUtils.DesktopIKnowDialog.show(
		                context,
		                "您正在使用WAP网络。\n网速大师将无法提供省流量服务，建议您切换到NET APN使用更好的网络服务。",
		                UIUtils.DesktopIKnowDialog.Id.Wap);
		        MobclickAgent.onEvent(context, "dialog_vpn_disconnected_apn");
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    // Every broadcast that arrives before the app list controller is initialized is dropped,
	    // mount changes included, so mediaMounted keeps its previous value.
	    if (!AppListController.getInstance().isInitialized()) {
	        return;
	    }
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// 安装APP
			onInstallApp(intent.getDataString(), context);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// 卸载APP
			onRemoveApp(intent.getDataString());
		} else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
			// 网络连接变化
			NetManager.getInstance().onConnectivityChange();
			AppListController.getInstance().postScreenOff();
			this.checkAPN(context);
		} else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
			this.onWifiAPStateChange(context, intent.getIntExtra("wifi_state", -1));
		} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
			// Events are posted only on a transition, so repeated unmount or mount broadcasts
			// raise a single event.
			if (instance.mediaMounted) {
				instance.mediaMounted = false;
				EventBus.post(EventBus.EventType.MediaUnmounted);
			}
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			if (!instance.mediaMounted) {
				instance.mediaMounted = true;
				EventBus.post(EventBus.EventType.MediaMounted);
			}
		} else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
			EventBus.post(EventBus.EventType.AirplaneModeChanged);
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			// 屏幕开启
			EventBus.post(EventBus.EventType.ScreenOn);
		    // Screen state is passed to the VPN loop's sender on every on and off broadcast.
		    VpnLooperThread.getSender().setScreenOn(true);
		    // With the lock-screen setting enabled, screen on calls onScreenUnlocked and screen
		    // off starts the flow; with it disabled, neither call is made.
		    if (AppSettings.getInstance().isLockScreenFlow()) {
		        LockScreenFlowManager.INSTANCE.onScreenUnlocked();
		    }
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			// 屏幕关闭
			EventBus.post(EventBus.EventType.ScreenOff);
			VpnLooperThread.getSender().setScreenOn(false);
			if (AppSettings.getInstance().isLockScreenFlow()) {
			    LockScreenFlowManager.INSTANCE.start();
			}
		} else if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
			// Wifi状态改变
			EventBus.post(EventBus.EventType.WifiStateChanged);
		} else if (Settings.System.SCREEN_BRIGHTNESS_MODE.equals(action)) {
			// 亮度设置改变
			LogUtil.i("screen");
		}
	}
}
