/*
 * Application subclass that, at process start, creates the data and log directories and loads
 * settings. It then may switch to a test server, configures analytics and update prompts, and
 * initialises the app's singletons in a fixed sequence, installing the crash handler only if
 * settings ask for it. It publishes itself through a static instance so AppExiter and CrashHandler
 * can reach it; shutdownApp stops the list-refresh thread and the VPN service.
 */
package com.dalvolin.husubao.manager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalvolin.husubao.SingletonStub;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.InfoManager;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.service.ServiceTimer;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.VersionChecker;
import com.dalvolin.husubao.ui.speedmeter.TrafficMonitor;
import com.dalvolin.husubao.ui.view.FloatWindowController;
import com.dalvolin.husubao.utils.ApplicationState;
import com.dalvolin.husubao.utils.FileUtils;
import com.dalvolin.husubao.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class AppContext extends Application {
	private Context context;
	private static AppContext sInstance;

	public static AppContext getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		// Assigned before super.onCreate and every init step, so getInstance already works for
		// code those steps run.
		sInstance = this;
		super.onCreate();
		// step 1. 创建必要的数据目录
		FileUtils.createDirectory(FileUtils.getDataFileDirectory());
		FileUtils.createDirectory(FileUtils.getLogFileDirectory());
		// step 2. 载入配置
		AppSettings.getInstance().load();
		// step 3. 如果是测试服务器，作相应处理
		if (AppSettings.getInstance().isOpenTestServer()) {
			// In test-server mode, speed mode 1 is forced and the version checker is pointed at
			// the test host before any later step starts.
			AppSettings.getInstance().setSpeedMode(1);
			VersionChecker.setManagerUrl("http://test.accel-service.example:8081");
			UIUtils.showToast(-1, "当前连接为测试服务器");
		}

		// step 4. 统计服务初始化
		MobclickAgent.setAutoLocation(false);
		// getContext returns null until this line has run.
		context = getApplicationContext();
		MobclickAgent.updateOnlineConfig(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false); // 非Wi-Fi环境下也提示更新
		UmengUpdateAgent.setDeltaUpdate(false); // 关闭增量更新

		// step 5. 初始化事件总线
		EventBus.init();

		// step 6. 流量提醒系统初始化
		FlowNoticeManager.INSTANCE.init();

		// step 7. 悬浮窗初始化
		FloatWindowController.INSTANCE.init();

		// step 8. 载入软件升级、用户反馈等相关信息
		InfoManager.init();

		// step 9. 单件模拟初始化
		SingletonStub.init();

		// step 10. 应用状态初始化
		ApplicationState.instance.initState();

		// step 11. 计时器初始化
		ServiceTimer.ensureInitialized();

		// step 12. 网速计初始化
		TrafficMonitor.preload();

		// step 13. 安装“未捕获异常处理器”
		if (AppSettings.getInstance().isHandlerError()) {
			// The handler's constructor already saves the previous default handler and registers
			// itself; this call sets the same object again.
			Thread.setDefaultUncaughtExceptionHandler(CrashHandler
					.installDefault());
		}
	}

	public Context getContext() {
		return context;
	}

	// 关闭应用程序
	public void shutdownApp() {
		// Reached only through AppExiter.shutdown on a normal exit; an emergency exit skips this
		// whole method.
		MobclickAgent.onKillProcess(this);
		// 关闭刷新列表的线程
		AppListController.getInstance().onPause();

		// 停止服务
		HuDalvoLinService.setMode(HuDalvoLinService.VpnMode.Manual);
		stopService(new Intent(this, HuDalvoLinService.class));

	}
}
