/*
 * Runs a network self-check and repair as a chain of steps, each a RepairStep subclass. start()
 * ends any earlier run, creates the result reporter and a pending history record, and begins with
 * PermissionCheckStep. Constructing a step makes it the single static current step and stops the
 * one it replaces; each step moves on by constructing and starting the next. All text and prompts
 * go out through RepairCallback, and the user's answers come back through onUserChoice to
 * whichever step is current. finishWith reports the action log, stores the record and clears the
 * current step; timed waits count down with Handler messages, and background work is polled or
 * delivered back through handlers.
 */
package com.dalvolin.husubao.repair;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dalvolin.husubao.OnOffState;
import com.dalvolin.husubao.PairConsumer;
import com.dalvolin.husubao.data.NetworkType;
import com.dalvolin.husubao.data.SupportRuleList;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.ui.netrepair.NetRepairRecord;
import com.dalvolin.husubao.ui.netrepair.NetRepairRecordStore;
import com.dalvolin.husubao.ui.ThreadPools;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.resource.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 网络修复
 *
 */
public class NetworkRepair {

	/**
	 * 网络修复的模式
	 *
	 */
	public enum RepairMode {
		/**
		 * 自动
		 */
		Auto,
		/**
		 * 手工-来自小悬浮窗
		 */
		Manual_FromFloatWindow,
		/**
		 * 手工-来自Activity
		 */
		Manual_FromActivity
	}

	/**
	 * Action codes are appended to the reporter's comma-separated log through reportAction.
	 * ACTION_CLOSE_DIALOG is also the record code that stop() stores, while finishWith stores 0
	 * for success and 1 for failure.
	 */
	private static final int ACTION_CLOSE_DIALOG = 2;
	private static final int ACTION_NORMAL_OK = 3;
	private static final int ACTION_WAIT_ROOT = 4;
	private static final int ACTION_WIFI_PROMPT = 5;
	private static final int ACTION_MOBILE_PROMPT = 6;
	private static final int ACTION_ROOT_FIXED = 7;
	private static final int ACTION_ROOT_FAIL = 8;
	private static final int ACTION_MOBILE_FAIL = 9;
	private static final int ACTION_WIFI_FIXED = 10;
	private static final int ACTION_FIX_FAILED = 11;
	private static final int ACTION_MOBILE_OK = 12;
	private static final int ACTION_FIX_OK = 13;
	private static final int ACTION_CHECK_DONE = 14;
	private static final int ACTION_WIFI_FAIL = 15;
	private static final int ACTION_ROOT_DENIED = 16;
	private static final int ACTION_PERMISSION_FAIL = 17;

	private final Context context;
	private final RepairCallback callback;
	private final RepairMode mode;
	/**
	 * Must be created by start() before any step calls reportAction or finishWith, because both
	 * read it through owner.
	 */
	private RecoverResultReporter reporter;
	/**
	 * Holds the start time and network type until the outcome is known. saveRecord nulls it, so a
	 * run stores at most one record, whether finishWith or stop() comes first.
	 */
	private NetRepairRecord pendingRecord;

	/**
	 * 判断用的默认阈值
	 */
	public static int wifiThreshold = 30;
	/**
	 * These are percentages. The first three are pass marks for the share of probed hosts that
	 * answered, chosen in onResult by network kind; wifiWeakSignal is the WiFi signal percent
	 * below which WifiSignalStep reports a weak signal. They are static and mutable, so changing
	 * one affects every run.
	 */
	public static int defaultThreshold = 20;
	public static int threshold2G = 10;
	public static int wifiWeakSignal = 50;

	/**
	 * All user-visible output goes through this interface. A showChoices prompt is answered by
	 * calling onUserChoice on the same NetworkRepair, which forwards the answer to the current
	 * step.
	 */
	public interface RepairCallback {

		/**
		 * 显示一个确认/取消的选择对话框
		 *
		 * @param _this          网络修复实例
		 * @param content        对话框内容
		 * @param promptButtonOk 确认按钮的文字
		 * @param promptButtonNo 取消按钮的文字
		 */
		void showChoices(NetworkRepair _this, CharSequence content, CharSequence promptButtonOk, CharSequence promptButtonNo);

		/**
		 * 显示一条文字
		 *
		 * @param _this   网络修复实例
		 * @param message 要显示的内容
		 */
		void showMessage(NetworkRepair _this, CharSequence message);

		/**
		 * 显示最终结果
		 *
		 * @param _this   网络修复实例
		 * @param message 要显示的内容
		 * @param isOk    是否修复成功
		 */
		void showResult(NetworkRepair _this, CharSequence message, boolean isOk);
	}

	/**
	 * Only stores its arguments; nothing runs until start() is called.
	 */
	public NetworkRepair(Context context, RepairCallback callback, RepairMode mode) {
		this.context = context;
		this.callback = callback;
		this.mode = mode;
	}

	/**
	 * 是否在工作中
	 *
	 * @return true：在工作中，false：不在工作中
	 */
	public static boolean isActive() {
		// current is a static field of RepairStep, so this is true while a run from any
		// NetworkRepair instance is active.
		return RepairStep.getCurrent() != null;
	}

	/**
	 * 开始自检、修复
	 *
	 */
	public void start() {
		// Calling stop() first stops any running step and saves the previous run's pending record
		// as closed before the new reporter and record replace them.
		stop();
		this.reporter = new RecoverResultReporter(mode);
		// The action code passed here is never stored: saveRecord copies only the time and network
		// and supplies its own code.
		this.pendingRecord = new NetRepairRecord(System.currentTimeMillis(), 0, NetworkType.current());
		startPermissionCheck();
	}

	private void startPermissionCheck() {
		new PermissionCheckStep(this).start();
	}

	/**
	 * 停止自检、修复
	 *
	 */
	public void stop() {
		// Clearing current calls stop() on the running step. The save afterwards does nothing if
		// finishWith has already stored the record.
		RepairStep.clearCurrent();
		saveRecord(ACTION_CLOSE_DIALOG);
	}

	/**
	 * 修复过程中，用户的选择（如果有需要的话）
	 *
	 * @param okOrCancel true：确认，false：取消
	 */
	public void onUserChoice(boolean okOrCancel) {
		// An answer that arrives while no step is active is dropped.
		RepairStep step = RepairStep.getCurrent();
		if (step != null) {
			step.onChoice(okOrCancel);
		}
	}

	/**
	 * Builds a new record from the pending one's time and network with the given code, then drops
	 * the pending record so that later calls store nothing.
	 */
	private void saveRecord(int actionCode) {
		if (this.pendingRecord != null) {
			NetRepairRecordStore.INSTANCE.add(new NetRepairRecord(pendingRecord.time, actionCode, pendingRecord.network));
			this.pendingRecord = null;
		}
	}

	/**
	 * Collects the codes of the actions taken during one run and sends them, together with a code
	 * for the starting network and mode, when the run finishes.
	 */
	private static class RecoverResultReporter {

		private static final int NET_NONE = 0;
		private static final int NET_WIFI = 1;
		private static final int NET_MOBILE = 2;

		private final int modeCode;
		private final StringBuilder actionLog = new StringBuilder(128);

		public RecoverResultReporter(RepairMode mode) {
			int sum;
			if (!NetManager.instance.isNetworkConnected()) {
				sum = NET_NONE;
			} else if (NetManager.instance.isWifi()) {
				sum = NET_WIFI;
			} else {
				sum = NET_MOBILE;
			}
			// The network kind (0 to 2) is offset by the mode. For example, WiFi connected in Auto
			// gives 1 + 3 = 4, and mobile from an Activity gives 2 + 6 = 8. Manual_FromFloatWindow
			// adds nothing, so it keeps 0 to 2.
			switch (mode) {
				case Auto:
					sum += 3;
					break;
				case Manual_FromActivity:
					sum += 6;
					break;
			}
			this.modeCode = sum;
			int code = mode == RepairMode.Auto ? 0 : 1;
			appendAction(code);// 第0个为0表示自动模式，1表示手工模式
		}

		public void appendAction(int code) {
			actionLog.append(code).append(',');
		}

		/**
		 * The same log string goes to UserActionManager as event 32, together with modeCode, and
		 * to the analytics event "network_recover_result".
		 */
		public void report(Context context) {
			String actionLog = this.actionLog.toString();
			UserActionManager.INSTANCE.recordEvent(32, modeCode, actionLog);
			MobclickAgent.onEvent(context, "network_recover_result", actionLog);
		}
	}

	/**
	 * Wraps AirplaneMode.getState for the polling handlers. Each query compares against a single
	 * OnOffState value, so isAirplaneModeOff is written as its own test rather than as the
	 * negation of isAirplaneModeOn.
	 */
	private static class AirplaneModeChecker {

		private final Context context;

		public AirplaneModeChecker(Context context) {
			this.context = context;
		}

		/**
		 * 飞行模式是否开着
		 *
		 * @return true：开着，false：关着
		 */
		public boolean isAirplaneModeOn() {
			return AirplaneMode.getState(context) == OnOffState.On;
		}

		/**
		 * 飞行模式是否关着
		 *
		 * @return true：关着，false：开着
		 */
		public boolean isAirplaneModeOff() {
			return AirplaneMode.getState(context) == OnOffState.Off;
		}

		/**
		 * 飞行模式的API是否支持
		 *
		 * @return true：支持，false：不支持
		 */
		public static boolean isApiSupported() {
			// API level 17 splits the airplane-mode paths: at 17 or above a change needs root
			// through AirplaneMode.setViaRoot, and below it AirplaneMode.setAirplaneMode is called
			// directly.
			return Build.VERSION.SDK_INT >= 17;
		}
	}

	/**
	 * Base for the repair steps. The static current field means at most one step is live across
	 * all instances. Subclasses put timers, listeners and tasks in start() and release them in
	 * stop(), which may run more than once.
	 */
	static private abstract class RepairStep {

		protected final NetworkRepair owner;
		private static RepairStep current = null;

		public static RepairStep getCurrent() {
			return current;
		}

		public static void clearCurrent() {
			setCurrent(null);
		}

		/**
		 * current is reassigned before the former step is stopped, so code running in that step's
		 * stop() already sees it as no longer current. Setting the same step again does nothing.
		 */
		private static void setCurrent(RepairStep value) {
			if (current != value) {
				RepairStep former = current;
				current = value;
				if (former != null) {
					former.stop();
				}
			}
		}

		/**
		 * Registering here means that simply constructing the next step stops this one, even
		 * before start() is called on the new step.
		 */
		public RepairStep(NetworkRepair owner) {
			this.owner = owner;
			setCurrent(this);
		}

		Context getContext() {
			return owner.context;
		}

		protected void showMessage(CharSequence message) {
			owner.callback.showMessage(owner, message);
		}

		void showChoices(CharSequence content, CharSequence okPrompt, CharSequence cancelPrompt) {
			owner.callback.showChoices(owner, content, okPrompt, cancelPrompt);
		}

		/**
		 * 结束
		 *
		 * @param message 要显示给用户的消息
		 * @param isOK    是否修复成功
		 */
		protected final void finishWith(CharSequence message, boolean isOK) {
			// finishWith calls stop() itself, and clearCurrent may then call it again while this
			// step is still current. message can be null, as on a cancelled connectivity test, and
			// is passed to both callbacks unchanged.
			owner.callback.showMessage(owner, message);
			owner.callback.showResult(owner, message, isOK);
			owner.reporter.report(getContext());
			owner.saveRecord(isOK ? 0 : 1);
			stop();
			clearCurrent();
		}

		protected void reportAction(int actionCode) {
			owner.reporter.appendAction(actionCode);
		}

		RepairMode getMode() {
			return owner.mode;
		}

		/**
		 * 开始或继续修复的Step
		 *
		 */
		public abstract void start();

		/**
		 * 停止Step
		 *
		 */
		public abstract void stop();

		/**
		 * 修复过程中，用户的选择（如果有需要的话）
		 *
		 * @param okOrCancel 是否为“确定”选项？ true：“确定”，false：“取消”
		 */
		public abstract void onChoice(boolean okOrCancel);
	}

	/**
	 * 网络连通性测试的Step
	 *
	 */
	private static class WifiConnectivityStep extends RepairStep {

		/**
		 * When true, the test only checks whether any host answered, which is used after mobile
		 * data is switched on. When false, the result is compared with a threshold, and a low
		 * result leads on to diagnosis.
		 */
		private final boolean showResult;
		private ConnectivityTestTask testTask;

		public WifiConnectivityStep(NetworkRepair owner, boolean showResultOnUI) {
			super(owner);
			this.showResult = showResultOnUI;
		}

		@Override
		public void start() {
			// Asks the game rule list for 10 random entries; each entry's package name is later
			// used as the host to probe.
			SupportRuleList gameRules = AppListController.INSTANCE.getGameRules();
			List<SupportRuleList.DataItem> hosts = null;
			if (gameRules != null && !gameRules.isEmpty()) {
				hosts = gameRules.pickRandom(10);
			}
			// Without rules there is nothing to probe, so the step goes straight to diagnosis
			// based on the current connection type.
			if (hosts != null) {
				this.showMessage("正在测试网络连通性");
				this.testTask = new ConnectivityTestTask(hosts);
				this.testTask.executeOnExecutor(ThreadPools.getExecutor());
			} else {
				this.showMessage("无法进行网络连接测试");
				diagnoseNetwork();
			}
		}

		@Override
		public void stop() {
			if (this.testTask != null) {
				// cancel(true) interrupts the background probes; onCancelled calls finishWith only
				// while this step is still current.
				this.testTask.cancel(true);
				this.testTask = null;
			}
		}

		/**
		 * Picks the next step: connected WiFi goes to WifiSignalStep, connected mobile to
		 * SignalStrengthStep, and no connection to DiagnosisStep.
		 */
		private void diagnoseNetwork() {
			if (NetManager.instance.isNetworkConnected()) {
				if (NetManager.instance.isWifi()) {
					new WifiSignalStep(owner).start();
				} else {
					new SignalStrengthStep(owner).start();
				}
			} else {
				new DiagnosisStep(owner).start();
			}
		}

		@Override
		public void onChoice(boolean okOrCancel) {
			// Nothing
		}

		/**
		 * 通讯（网络连接性）测试
		 * <p>
		 * 取部分主机地址，逐个尝试UDP通讯
		 * </p>
		 *
		 */
		private class ConnectivityTestTask extends AsyncTask<Void, Void, Integer> {

			private final List<SupportRuleList.DataItem> hosts;

			/**
			 * 连接性测试任务
			 *
			 * @param hosts 主机列表
			 */
			public ConnectivityTestTask(List<SupportRuleList.DataItem> hosts) {
				this.hosts = hosts;
			}

			@Override
			protected void onPostExecute(Integer result) {
				onResult(result);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return runTest(params);
			}

			/**
			 * Opens one probe per host and sends one packet from each, pausing 100 ms between
			 * hosts. A host whose channel, address or send fails is closed and skipped. Returns
			 * null when cancelled or when no probe could be opened.
			 */
			private List<DatagramProbe> openProbes(Selector selector) {
				List<DatagramProbe> result = null;
				List<DatagramProbe> probes = new ArrayList<DatagramProbe>(hosts.size());
				for (SupportRuleList.DataItem host : hosts) {
					// cancel(true) interrupts this thread. The sleep below swallows the interrupt,
					// and the next pass through the loop sees isCancelled, closes the probes
					// opened so far and returns null.
					if (this.isCancelled()) {
						for (DatagramProbe opened : probes) {
							opened.close();
						}
						return result;
					}
					DatagramProbe probe = null;
					try {
						probe = new DatagramProbe(host.getPackageName(), selector);
						probe.send();
						probes.add(probe);
					} catch (Exception e) {
						if (probe != null) {
							probe.close();
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						;
					}
				}
				// A null return makes runTest return 0 without waiting for replies.
				return probes.isEmpty() ? null : probes;
			}

			/**
			 * Counts probes whose channel became readable within an 8000 ms total budget; the
			 * reply bytes are never read. Waiting stops early once 80% have answered. For example,
			 * with 5 probes, 4 replies give 4 * 100 / 5 = 80, which ends the wait.
			 */
			private int waitForReplies(Selector selector, final int probeCount) {
				long remainTime = 8000;
				int count = 0;
				while (true) {
					final long startTimeMills = SystemClock.elapsedRealtime();
					final int ret;
					try {
						// select returns only keys newly added to the selected set, so count rises
						// by the number of fresh replies on each pass.
						ret = selector.select(remainTime);
					} catch (IOException e) {
						break;
					}
					if (ret > 0) {
						count += ret;
						if (count >= probeCount || (count * 100 / probeCount >= 80))
							break;
						// Closing each replied channel and removing its key makes sure a probe is
						// counted only once.
						Set<SelectionKey> keys = selector.selectedKeys();
						for (Iterator<SelectionKey> itor = keys.iterator(); itor.hasNext(); ) {
							SelectionKey key = itor.next();
							DatagramProbe probe = (DatagramProbe) key.attachment();
							probe.close();
							itor.remove();
						}
					}
					// The time actually spent in select is taken off the budget, so repeated
					// wakeups cannot stretch the total past 8000 ms.
					remainTime -= (SystemClock.elapsedRealtime() - startTimeMills);
					if (remainTime <= 0)
						break;
				}
				return count;
			}

			/**
			 * Returns the percentage of hosts that answered, or 0 when no probe opened or an
			 * exception occurred.
			 */
			protected Integer runTest(Void... params) {
				Integer result = Integer.valueOf(0);
				try {
					Selector selector = Selector.open();
					List<DatagramProbe> probes = openProbes(selector);
					if (probes == null) {
						selector.close();
						return result;
					}
					try {
						final int count = waitForReplies(selector, probes.size());
						// The divisor is the number of hosts, not the number of probes opened, so
						// hosts that failed to open count as silent. For example, 10 hosts, 8
						// probes and 6 replies give 60.
						result = Integer.valueOf(count * 100 / hosts.size());
					} finally {
						for (DatagramProbe probe : probes) {
							probe.close();
						}
						selector.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
				return result;
			}

			@Override
			protected void onCancelled() {
				// The check is needed because finishWith's own stop() cancels the task while this
				// step is still current. By the time onCancelled runs, clearCurrent has set
				// current to null, so the run is not finished twice.
				if (isCancelled() && RepairStep.getCurrent() == WifiConnectivityStep.this) {
					// A cancelled test whose step is still current ends the run as failed with no message.
					finishWith(null, false);
				}
			}

			/**
			 * Runs on the main thread through onPostExecute, with the percentage from runTest.
			 */
			protected void onResult(Integer resultPercent) {
				if (WifiConnectivityStep.this.showResult) {
					int actionCode;
					if (resultPercent.intValue() > 0) {
						actionCode = ACTION_WIFI_FIXED;
						reportAction(actionCode);
						finishWith("网络修复成功！\n您现在可以正常使用网络啦", true);
					} else {
						actionCode = ACTION_FIX_FAILED;
						reportAction(actionCode);
						finishWith("修复失败，网络无响应。\n请稍后再试", false);
					}
				} else {
					// For example, on WiFi the pass mark is 30, so 3 answers out of 10 hosts pass.
					// On 2G it is 10, and on other mobile networks 20.
					int threshold = NetManager.instance.isWifi() ?
							wifiThreshold : (NetManager.isNetworkType2G() ? threshold2G : defaultThreshold);
					if (resultPercent.intValue() >= threshold) {
						String message;
						int actionCode;
						if (WifiConnectivityStep.this.getMode() == RepairMode.Auto) {
							message = "网络修复成功！\n您现在可以正常使用网络啦";
							actionCode = ACTION_FIX_OK;
						} else {
							message = "当前网络状况良好。";
							actionCode = ACTION_NORMAL_OK;
						}
						reportAction(actionCode);
						finishWith(message, true);
					} else {
						diagnoseNetwork();
					}
				}

			}

			/**
			 * “探测”对象
			 *
			 */
			private class DatagramProbe {

				/**
				 * One 8-byte buffer per probe. send() fills the first five bytes and sends the
				 * whole buffer once; channel.send consumes the buffer's remaining bytes, so a
				 * second call would need a rewind first.
				 */
				private final ByteBuffer buf = ByteBuffer.allocate(8);
				private final SocketAddress serverAddress;
				private DatagramChannel channel;

				public DatagramProbe(String serverHost, Selector selector) throws Exception {
					this.channel = DatagramChannel.open();
					this.channel.configureBlocking(false);
					// Building the address resolves the host name on this background thread. An
					// unresolvable host makes send throw, which openProbes catches, and that host
					// is skipped.
					this.serverAddress = new InetSocketAddress(serverHost, 9000);
					// The probe is attached to its key so that waitForReplies can close it when
					// the key becomes readable.
					this.channel.register(selector, SelectionKey.OP_READ, this);
				}

				/**
				 * 发送探测包到服务器
				 *
				 * @throws IOException
				 */
				public void send() throws IOException {
					byte[] bytes = buf.array();
					bytes[0] = 1;
					bytes[1] = 0;
					bytes[2] = 2;
					bytes[3] = 0;
					bytes[4] = 0;
					channel.send(buf, serverAddress);
				}

				/**
				 * Nulling the channel makes repeated close calls harmless. If close throws, the
				 * channel reference is kept.
				 */
				public void close() {
					if (this.channel != null) {
						try {
							this.channel.close();
							this.channel = null;
						} catch (IOException e) {
							;
						}
					}
				}
			}

		}
	}

	/**
	 * Asks VpnLooperThread to check the permission, passing this step as the callback. The answer
	 * is sent to a handler, and the step then either fails the run or, at least one second after
	 * start, moves on to the connectivity test or diagnosis.
	 */
	private static class PermissionCheckStep extends RepairStep implements PairConsumer<VpnLooperThread, Boolean> {

		private long startTime;
		/**
		 * The handler is created with the step, so a late accept still finds it. stop() clears it,
		 * and callbacks after that are dropped.
		 */
		private PermissionHandler handler = new PermissionHandler(this);

		public PermissionCheckStep(NetworkRepair owner) {
			super(owner);
		}

		@Override
		public void accept(VpnLooperThread vpnLooperThread, Boolean runAsRoot) {
			// A false runAsRoot becomes message 0, which is the permission failure; true becomes
			// message 1.
			if (this.handler != null) {
				this.handler.sendEmptyMessage(runAsRoot ? 1 : 0);
			}
		}

		@Override
		public void start() {
			// startTime keeps the "checking" message on screen for about one second; see message 1
			// in the handler.
			this.startTime = SystemClock.elapsedRealtime();
			VpnLooperThread.getSender().checkPermission(this);
			showMessage("正在检查网络权限设置");
		}

		@Override
		public void stop() {
			if (this.handler != null) {
				this.handler.removeCallbacksAndMessages(null);
				this.handler = null;
			}
		}

		@Override
		public void onChoice(boolean okOrCancel) {
			// Nothing
		}

		/**
		 * After the permission check, a live connection is tested for reachability; otherwise the
		 * step diagnoses why there is no connection.
		 */
		private void retryCheck() {
			if (NetManager.instance.isNetworkConnected()) {
				new WifiConnectivityStep(owner, false).start();
			} else {
				new DiagnosisStep(owner).start();
			}
		}

		private final static class PermissionHandler extends WeakHandler<PermissionCheckStep> {

			public PermissionHandler(PermissionCheckStep step) {
				super(step);
			}

			@Override
			public void onMessage(PermissionCheckStep step, Message msg) {
				switch (msg.what) {
					case 0:
						step.reportAction(ACTION_PERMISSION_FAIL);
						step.finishWith("网速大师无法获得网络权限，请检查您的网络设置。", false);
						break;
					case 1:
						// The delay is whatever is left of one second since start(). For example,
						// a check that took 300 ms waits 700 ms more. A check longer than one
						// second gives a negative delay, which Handler treats as zero.
						sendEmptyMessageDelayed(2, 1000 - (SystemClock.elapsedRealtime() - step.startTime));
						break;
					case 2:
						step.retryCheck();
						break;
				}
			}
		}
	}

	private static class WifiSignalStep extends RepairStep {

		private String message;

		protected WifiSignalStep(NetworkRepair owner) {
			super(owner);
		}

		@Override
		public void start() {
			// Both branches offer to switch to mobile data; only the wording differs. The reason
			// is kept in message and used as the final text if the user declines. For example, 40%
			// is below the default of 50 and counts as weak.
			int percent = NetManager.getWiFiSignalPercent(getContext());
			showMessage(String.format("当前WiFi信号强度：%d%%", percent));
			int actionCode;
			if (percent < wifiWeakSignal) {
				this.message = "WiFi信号过弱，影响您的上网";
				showChoices("当前WiFi信号过弱，影响您的上网。\n是否使用移动数据？", "为我开启", "稍后再说");
				actionCode = ACTION_WIFI_PROMPT;
			} else {
				this.message = "WiFi连接受限，可能是无线路由器限制了网络访问";
				showChoices("WiFi连接受限，可能是无线路由器限制了网络访问。\n是否尝试使用移动数据？", "现在开启", "稍后再说");
				actionCode = ACTION_MOBILE_PROMPT;
			}
			reportAction(actionCode);
		}

		@Override
		public void stop() {
			// Nothing
		}

		/**
		 * Accepting hands the run to MobileDataEnableStep, and declining ends it as failed with
		 * the reason shown earlier.
		 */
		@Override
		public void onChoice(boolean okOrCancel) {
			if (okOrCancel) {
				new MobileDataEnableStep(owner).start();
			} else {
				reportAction(ACTION_WIFI_FAIL);
				finishWith(message, false);
			}
		}
	}

	/**
	 * Listens to cellular signal strength for two seconds, reports the last reading, and one
	 * second later hands over to WirelessModuleStep whatever the reading was.
	 */
	private static class SignalStrengthStep extends RepairStep {

		private SignalListener listener;
		private Integer lastSignal;
		private Handler handler;

		public SignalStrengthStep(NetworkRepair owner) {
			super(owner);
		}

		@Override
		public void start() {
			// The listener null check keeps a repeated start() from registering a second listener
			// or timer.
			if (listener == null) {
				showMessage("正在检测手机信号强度");
				listener = new SignalListener();
				TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				handler = new SignalHandler(this);
				// Message 1 fires after the two-second sampling window; the handler then schedules
				// message 2 one second later.
				handler.sendEmptyMessageDelayed(1, 2000);
			}
		}

		@Override
		public void stop() {
			stopListening();
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
		}

		private void stopListening() {
			if (listener != null) {
				TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
				listener = null;
			}
		}

		@Override
		public void onChoice(boolean okOrCancel) {
			// Nothing
		}

		/**
		 * Null readings are ignored, so lastSignal keeps the most recent value that could be read.
		 */
		private void updateSignal(Integer dbm) {
			if (dbm != null) {
				this.lastSignal = dbm;
			}
		}

		private void evaluateSignal() {
			if (lastSignal == null) {
				showMessage("无法检测到无线网络信号");
			} else {
				// Below -100 dBm is labelled very weak, and -100 to -96 weak; for example, -98
				// shows "弱". Readings of -95 and above only announce the repair attempt.
				if (lastSignal < -95) {
					String signalLevel = lastSignal < -100 ? "非常弱" : "弱";
					showMessage(String.format("信号强度：%d dBm (%s)", lastSignal, signalLevel));
				} else {
					showMessage("尝试进行修复");
				}
			}
		}

		private void retryFix() {
			new WirelessModuleStep(owner).start();
		}

		private class SignalListener extends PhoneStateListener {

			/**
			 * Calls SignalStrength.getDbm through reflection. Any exception, including a missing
			 * method or a result that is not an Integer, yields null.
			 */
			private Integer readDbm(SignalStrength signalStrength) {
				Integer dbm = null;
				try {
					Method m = SignalStrength.class.getDeclaredMethod("getDbm");
					if (m == null) {
						return null;
					}
					m.setAccessible(true);
					dbm = (Integer) m.invoke(signalStrength);
				} catch (Exception e) {
					;
				}
				return dbm;
			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				Integer dbm = readDbm(signalStrength);
				updateSignal(dbm);
			}
		}

		private final static class SignalHandler extends WeakHandler<SignalStrengthStep> {

			public SignalHandler(SignalStrengthStep step) {
				super(step);
			}

			@Override
			public void onMessage(SignalStrengthStep step, Message msg) {
				// Listening is stopped before the evaluation so that the reading shown cannot
				// change afterwards.
				switch (msg.what) {
					case 1:
						step.stopListening();
						step.evaluateSignal();
						sendEmptyMessageDelayed(2, 1000);
						break;
					case 2:
						step.retryFix();
						break;
				}
			}
		}
	}

	/**
	 * Switches the mobile data switch on if it is not already On, then waits up to about 30
	 * seconds for a data connection. A connection leads, after a 3-second wait, to a connectivity
	 * test that reports its result. A timeout ends the run reported as successful, with a message
	 * that service will come once the carrier is ready.
	 */
	private static class MobileDataStep extends RepairStep {

		private MobileDataHandler handler;

		public MobileDataStep(NetworkRepair owner) {
			super(owner);
		}

		@Override
		public void start() {
			if (handler == null) {
				handler = new MobileDataHandler(this);
				OnOffState mobileDataState = NetManager.getMobileDataSwitch(getContext());
				if (mobileDataState != OnOffState.On) {
					NetManager.setMobileDataSwitch(this.getContext(), true);
				}
				// arg1 carries the remaining seconds. It is shown as 30 at once, then counts down
				// to 0 at 1-second intervals, giving 31 checks before the timeout.
				handler.sendMessage(handler.obtainMessage(MobileDataHandler.MSG_ENABLE, 30, 0));
			}
		}

		@Override
		public void stop() {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
		}

		@Override
		public void onChoice(boolean okOrCancel) {
			// Nothing
		}

		private static class MobileDataHandler extends WeakHandler<MobileDataStep> {

			private static final int MSG_ENABLE = 1;
			private static final int MSG_WAIT_DATA = 2;
			private final TelephonyManager phoneStat;
			private final ConnectivityManager connectivityMgr;

			public MobileDataHandler(MobileDataStep step) {
				super(step);
				phoneStat = (TelephonyManager) step.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				connectivityMgr = (ConnectivityManager) step.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			}

			/**
			 * True when telephony reports DATA_CONNECTED or the active connected network is
			 * mobile. It also counts data that is still connecting while WiFi is the active
			 * connected network.
			 */
			private boolean isDataConnected() {
				int dataState = phoneStat.getDataState();
				if (dataState == TelephonyManager.DATA_CONNECTED) {
					return true;
				}
				NetworkInfo info = connectivityMgr.getActiveNetworkInfo();
				if (info == null || !info.isConnected()) {
					return false;
				}
				return info.getType() == ConnectivityManager.TYPE_MOBILE ||
						(dataState == TelephonyManager.DATA_CONNECTING && info.getType() == ConnectivityManager.TYPE_WIFI);
			}

			@Override
			public void onMessage(MobileDataStep step, Message msg) {
				switch (msg.what) {
					case MSG_ENABLE:
						step.showMessage(String.format("正在开启网络连接，请稍候 %d", msg.arg1));
						// Once data is up, MSG_WAIT_DATA counts 3, 2, 1, 0 at one-second steps
						// before the connectivity test starts.
						if (this.isDataConnected()) {
							sendMessage(obtainMessage(MSG_WAIT_DATA, 3, 0));
						} else if (msg.arg1 > 0) {
							sendMessageDelayed(obtainMessage(MSG_ENABLE, msg.arg1 - 1, 0), 1000);
						} else {
							step.finishWith("运营商服务就绪后，即可正常使用网络", true);
						}
						break;
					case MSG_WAIT_DATA:
						step.showMessage(String.format("正在等待网络数据…… %d", msg.arg1));
						if (msg.arg1 > 0) {
							sendMessageDelayed(obtainMessage(MSG_WAIT_DATA, msg.arg1 - 1, 0), 1000);
						} else {
							new WifiConnectivityStep(step.owner, true).start();
						}
						break;
				}
			}
		}
	}

	/**
	 * Turns mobile data on after the user agreed, polls for up to five seconds, and ends the run.
	 * On success any enabled WiFi is switched off, so that traffic uses mobile data.
	 */
	private static class MobileDataEnableStep extends RepairStep {

		private Handler handler;

		protected MobileDataEnableStep(NetworkRepair owner) {
			super(owner);
		}

		@Override
		public void start() {
			if (isMobileDataOn()) {
				finishEnable(true);
			} else {
				showMessage("正在尝试建立移动网络连接");
				NetManager.setMobileDataSwitch(this.getContext(), true);
				handler = new MobileDataEnableHandler(this);
				// The first poll comes after one second with 5 remaining. Each poll subtracts one,
				// and the poll holding 1 fails the step, so the checks fall at 1 to 5 seconds.
				handler.sendMessageDelayed(handler.obtainMessage(1, 5, 0), 1000);
			}
		}

		@Override
		public void stop() {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
		}

		@Override
		public void onChoice(boolean okOrCancel) {
			// Nothing
		}

		/**
		 * Counts as on when the current network is reported as 3G or the data switch reads On. A
		 * switch that has been set On therefore passes even before a connection exists.
		 */
		private boolean isMobileDataOn() {
			return NetManager.instance.is3G() || NetManager.getMobileDataSwitch(getContext()) == OnOffState.On;
		}

		/**
		 * Only a success turns WiFi off. Both outcomes log an action code and end the run.
		 */
		private void finishEnable(boolean success) {
			String message;
			if (success) {
				if (NetManager.getWifiSwitch(getContext())) {
					NetManager.switchWifiConnection(getContext(), false);
					message = "移动数据连接已开启\nWiFi已关闭";
				} else {
					message = "移动数据连接已开启";
				}
			} else {
				message = "无法开启数据连接";
			}
			reportAction(success ? ACTION_MOBILE_OK : ACTION_MOBILE_FAIL);
			finishWith(message, success);
		}

		private static final class MobileDataEnableHandler extends WeakHandler<MobileDataEnableStep> {

			public MobileDataEnableHandler(MobileDataEnableStep step) {
				super(step);
			}

			@Override
			public void onMessage(MobileDataEnableStep step, Message msg) {
				switch (msg.what) {
					case 1:
						if (step.isMobileDataOn()) {
							step.finishEnable(true);
						} else {
							int remainTimeInSecond = msg.arg1 - 1;
							if (remainTimeInSecond <= 0) {
								step.finishEnable(false);
							} else {
								sendMessageDelayed(obtainMessage(1, remainTimeInSecond, 0), 1000);
							}
						}
						break;
				}
			}
		}
	}

	/**
	 * Shown when airplane mode is on. Accepting moves to AirplaneModeCloseStep; declining ends the
	 * run as failed without logging an action code.
	 */
	private static class AirplaneModePromptStep extends RepairStep {

		protected AirplaneModePromptStep(NetworkRepair owner) {
			super(owner);
		}

		@Override
		public void start() {
			showMessage("检测到飞行模式已开启");
			showChoices("您开启了飞行模式，无法建立网络连接。\n是否要关闭飞行模式？", "关闭飞行模式", "取消");
		}

		@Override
		public void stop() {
			// Nothing
		}

		@Override
		public void onChoice(boolean okOrCancel) {
			if (okOrCancel) {
				new AirplaneModeCloseStep(owner).start();
			} else {
				this.finishWith("您开启了飞行模式，无法使用网络", false);
			}
		}
	}

	/**
	 * After a one-second pause, looks at why there is no connection, in order: airplane mode on,
	 * mobile data switch on, or else data switched off. In the last case it asks the user whether
	 * to turn data on.
	 */
	private static class DiagnosisStep extends RepairStep {

		private Handler handler;

		protected DiagnosisStep(NetworkRepair owner) {
			super(owner);
		}

		@Override
		public void start() {
			handler = new DiagnosisHandler(this);
			showMessage("开始检查网络");
			handler.sendEmptyMessageDelayed(1, 1000);
		}

		private void checkWirelessModule() {
			showMessage("正在检查无线模块");
			if (AirplaneMode.getState(this.getContext()) == OnOffState.On) {
				new AirplaneModePromptStep(owner).start();
			} else if (NetManager.getMobileDataSwitch(getContext()) == OnOffState.On) {
				new WirelessModuleStep(owner).start();
			} else {
				showChoices("移动数据连接已关闭，\n是否打开数据连接？", "开启", "放弃");
				// The prompt is logged under ACTION_CLOSE_DIALOG; the user's answer arrives
				// through onChoice.
				reportAction(ACTION_CLOSE_DIALOG);
			}
		}

		@Override
		public void stop() {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
		}

		/**
		 * If a connection appeared while the prompt was open, the answer is ignored and
		 * connectivity is tested again.
		 */
		@Override
		public void onChoice(boolean okOrCancel) {
			if (NetManager.instance.isNetworkConnected()) {
				new WifiConnectivityStep(owner, false).start();
			} else if (okOrCancel) {
				new MobileDataEnableStep(owner).start();
			} else {
				reportAction(ACTION_CHECK_DONE);
				this.finishWith("检查完成", false);
			}
		}


		static class DiagnosisHandler extends WeakHandler<DiagnosisStep> {

			public DiagnosisHandler(DiagnosisStep step) {
				super(step);
			}

			@Override
			protected void onMessage(DiagnosisStep step, Message msg) {
				switch (msg.what) {
					case 1:
						step.checkWirelessModule();
						break;
				}
			}
		}
	}

	/**
	 * Tries to reset the radio by turning airplane mode on and then off. Below API 17 it does this
	 * directly; at 17 or above it needs root through RootThread. Without root it stops early. A
	 * state machine on a handler drives the waits, and repairBy picks the final outcome after
	 * cleanup restores airplane mode and the hotspot.
	 */
	static class WirelessModuleStep extends RepairStep {

		/**
		 * 修复结果的分支
		 */
		private static final int MODE_MOBILE = 0;
		private static final int MODE_ROOT = 1;
		private static final int MODE_WAIT = 2;

		/**
		 * 处理消息时的步骤
		 */
		private static final int STEP_ROOT = 1;
		private static final int STEP_WAIT = 2;
		private static final int STEP_DONE = 3;
		private static final int STEP_RECOVER = 4;
		private static final int STEP_GRANT = 5;

		final Context appContext;

		private Handler handler;
		private RootThread rootThread;
		private boolean wifiApWasEnabled;

		public WirelessModuleStep(NetworkRepair owner) {
			super(owner);
			this.appContext = AppContext.getInstance().getApplicationContext();
		}

		private void logStats() {
			final int sdkVersion = Build.VERSION.SDK_INT;
			final boolean isRooted = RootChecker.isRooted();
			// The low bit marks API 17 or above, and the next bit marks a rooted device. For
			// example, a rooted device on API 19 gives sum 3 and desc "19,1,0" when the hotspot
			// was off.
			int sum = (sdkVersion >= 17 ? 1 : 0) | (isRooted ? 2 : 0);
			String desc = String.format("%d,%c,%c", sdkVersion, isRooted ? '1' : '0', wifiApWasEnabled ? '1' : '0');
			UserActionManager.INSTANCE.recordEvent(35, sum, desc);
		}

		/**
		 * Encodes root status and API level in one code. For example, rooted on API 19 gives 2019,
		 * and unrooted on API 16 gives 1016.
		 */
		private void reportDeviceState() {
			reportAction((RootChecker.isRooted() ? 2000 : 1000) + Build.VERSION.SDK_INT);
		}

		@Override
		public void start() {
			showMessage("正在尝试优化无线模块，请稍候...");
			// Saved before airplane mode is toggled, so that cleanup can switch the hotspot back
			// on afterwards.
			this.wifiApWasEnabled = NetManager.instance.isWifiAPEnabledOrEnabling();
			reportAction(ACTION_WAIT_ROOT);
			this.reportDeviceState();
			this.logStats();
			boolean isAPILevelSupported = AirplaneModeChecker.isApiSupported();
			// There are three cases. Below API 17, STEP_ROOT sets airplane mode directly. At API
			// 17 or above and rooted, RootThread turns airplane mode on while STEP_GRANT polls for
			// its result. At API 17 or above and not rooted, repairBy(MODE_ROOT) ends the run at
			// once.
			if (!isAPILevelSupported || RootChecker.isRooted()) {
				boolean withRoot = isAPILevelSupported;
				this.handler = new WirelessModuleHandler(this);
				if (withRoot) {
					this.rootThread = new RootThread(this, true);
					rootThread.start();
					this.handler.sendEmptyMessage(STEP_GRANT);
				} else {
					this.handler.sendEmptyMessage(STEP_ROOT);
				}
			} else {
				repairBy(MODE_ROOT);
			}
		}

		/**
		 * cleanup runs first, in every mode, so airplane mode and the hotspot are restored before
		 * the run moves on or ends.
		 */
		private void repairBy(int mode) {
			this.cleanup();

			if (mode == MODE_MOBILE) {
				new MobileDataStep(this.owner).start();
			} else if (!AirplaneModeChecker.isApiSupported()) {
				if (mode == MODE_ROOT) {
					finishWith("无法修复无线模块，请检查手机设置", false);
				} else {
					finishWith("修复完成，运营商服务就绪后即可使用网络", true);
				}
			} else {
				// At API 17 or above every branch ends as failed. MODE_ROOT logs ROOT_FIXED on
				// rooted devices and ROOT_FAIL otherwise, MODE_WAIT logs ROOT_DENIED, and the
				// message depends only on root status.
				final int actionCode;
				if (mode == MODE_ROOT) {
					actionCode = RootChecker.isRooted() ? ACTION_ROOT_FIXED : ACTION_ROOT_FAIL;
				} else {
					actionCode = ACTION_ROOT_DENIED;
				}
				final String message = RootChecker.isRooted() ? "未能获取到ROOT授权，无法为您修复" : "您的手机未ROOT，无法进行进一步的网络修复";
				reportAction(actionCode);
				finishWith(message, false);
			}
		}

		@Override
		public void stop() {
			this.cleanup();
		}

		/**
		 * Can run several times, from repairBy and then from stop. Handler messages are removed so
		 * that no pending countdown fires after the step ends.
		 */
		private void cleanup() {
			if (this.handler != null) {
				this.handler.removeCallbacksAndMessages(null);
				this.handler = null;
			}
			// Airplane mode is restored unless it already reads Off: at API 17 or above by
			// starting AirplaneOffThread, and below 17 by setting it directly.
			if (AirplaneMode.getState(this.appContext) != OnOffState.Off) {
				if (AirplaneModeChecker.isApiSupported()) {
					new AirplaneOffThread(this).start();
				} else {
					AirplaneMode.setAirplaneMode(this.appContext, false);
				}
			}
			// The flag is cleared so that the hotspot is switched back on only once.
			if (this.wifiApWasEnabled) {
				NetManager.switchWifiAP(this.appContext, true);
				this.wifiApWasEnabled = false;
			}
		}

		@Override
		public void onChoice(boolean okOrCancel) {
			// Nothing
		}

		private static class WirelessModuleHandler extends WeakHandler<WirelessModuleStep> {

			/**
			 * The number of one-second polls allowed for airplane mode to reach on (STEP_WAIT) or
			 * off (STEP_RECOVER).
			 */
			private static final int WAIT_SECONDS = 30;
			private final AirplaneModeChecker checker;

			public WirelessModuleHandler(WirelessModuleStep step) {
				super(step);
				this.checker = new AirplaneModeChecker(step.getContext());
			}

			@Override
			public void onMessage(WirelessModuleStep step, Message msg) {
				switch (msg.what) {
					// Used only below API 17. A failed switch ends with MODE_ROOT; otherwise
					// STEP_WAIT confirms that airplane mode is on.
					case STEP_ROOT:
						if (AirplaneMode.setAirplaneMode(step.getContext(), true) == AirplaneMode.SwitchResult.Fail) {
							step.repairBy(MODE_ROOT);
						} else {
							this.sendMessage(obtainMessage(STEP_WAIT, WAIT_SECONDS, 0));
						}
						break;
					case STEP_WAIT:
						step.showMessage(String.format("优化无线模式 %d", msg.arg1));
						// Once airplane mode is on, at API 17 or above a second RootThread turns
						// it off and STEP_GRANT waits for it; below 17, STEP_DONE turns it off
						// directly. If it is not on by the time the countdown reaches 0, the run
						// ends with MODE_ROOT.
						if (this.checker.isAirplaneModeOn()) {
							if (AirplaneModeChecker.isApiSupported()) {
								step.rootThread = new RootThread(step, false);
								step.rootThread.start();
								this.sendEmptyMessage(STEP_GRANT);
							} else {
								this.sendEmptyMessage(STEP_DONE);
							}
						} else {
							int remainTimeInSecond = msg.arg1;
							if (remainTimeInSecond <= 0) {
								step.repairBy(MODE_ROOT);
							} else {
								sendMessageDelayed(obtainMessage(STEP_WAIT, remainTimeInSecond - 1, 0), 1000);
							}
						}
						break;
					// A failed switch-off ends with MODE_WAIT. Otherwise STEP_RECOVER checks every
					// second, starting one second later, whether airplane mode is off.
					case STEP_DONE:
						if (AirplaneMode.setAirplaneMode(step.getContext(), false) == AirplaneMode.SwitchResult.Fail) {
							step.repairBy(MODE_WAIT);
						} else {
							sendMessageDelayed(obtainMessage(STEP_RECOVER, WAIT_SECONDS, 0), 1000);
						}
						break;
					// Seeing airplane mode off hands over to MobileDataStep. Running out of time
					// ends with MODE_WAIT instead.
					case STEP_RECOVER:
						step.showMessage(String.format("等待运营商服务恢复... %d", msg.arg1));
						if (this.checker.isAirplaneModeOff()) {
							step.repairBy(MODE_MOBILE);
						} else {
							int remainTimeInSecond = msg.arg1;
							if (remainTimeInSecond <= 0) {
								step.repairBy(MODE_WAIT);
							} else {
								sendMessageDelayed(obtainMessage(STEP_RECOVER, remainTimeInSecond - 1, 0), 1000);
							}
						}
						break;
					case STEP_GRANT: {
						step.showMessage("正在等待root授权");
						// Polls every second until the thread stores a result. On success, target
						// true goes to STEP_WAIT to confirm that airplane mode is on, and target
						// false goes to STEP_RECOVER to confirm it is off. A failure ends with
						// MODE_ROOT or MODE_WAIT according to the same target.
						Boolean isRoot = step.rootThread.getRootResult();
						if (isRoot == null) {
							sendEmptyMessageDelayed(STEP_GRANT, 1000);
						} else if (isRoot) {
							int next = step.rootThread.getTargetState() ? STEP_WAIT : STEP_RECOVER;
							sendMessage(obtainMessage(next, WAIT_SECONDS, 0));
						} else {
							step.repairBy(step.rootThread.getTargetState() ? MODE_ROOT : MODE_WAIT);
						}
						break;
					}
				}
			}
		}

		/**
		 * 通过root切换飞行模式的线程
		 */
		private static class RootThread extends Thread {

			/**
			 * The step is held weakly, so the thread does not keep it alive. If the step has been
			 * collected by the time run starts, the result is false.
			 */
			private final WeakReference<RepairStep> stepRef;
			private final boolean targetState;
			/**
			 * Stays null until run finishes; the handler treats null as still waiting.
			 */
			private Boolean rootResult;

			public Boolean getRootResult() {
				return rootResult;
			}

			public boolean getTargetState() {
				return this.targetState;
			}

			public RootThread(RepairStep step, boolean targetState) {
				this.stepRef = new WeakReference<RepairStep>(step);
				this.targetState = targetState;
			}

			@Override
			public void run() {
				RepairStep step = this.stepRef.get();
				if (step != null && AirplaneMode.SwitchResult.Fail != AirplaneMode.setViaRoot(step.getContext(), this.targetState)) {
					this.rootResult = true;
				} else {
					this.rootResult = false;
				}
			}
		}
	}

	/**
	 * Turns airplane mode off when the user asks. Rooted devices at API 17 or above use root, and
	 * below API 17 it is set directly. Success restarts the repair at the permission check. On API
	 * 17 or above without root the system airplane-mode settings screen is opened instead.
	 */
	private static class AirplaneModeCloseStep extends RepairStep {

		private static final int MSG_ROOT_WAIT = 1;
		private static final int MSG_CLOSE = 2;
		private static final int MSG_FAIL = 3;

		private Handler handler;
		private AirplaneRootThread rootThread;

		protected AirplaneModeCloseStep(NetworkRepair owner) {
			super(owner);
		}

		@Override
		public void start() {
			boolean isAPILevelSupported = AirplaneModeChecker.isApiSupported();
			if (!isAPILevelSupported || RootChecker.isRooted()) {
				this.handler = new AirplaneCloseHandler(this);
				if (isAPILevelSupported) {// 以下代码段将站在root的基础上进行判断
					this.rootThread = new AirplaneRootThread();
					this.rootThread.start();
					this.handler.sendEmptyMessage(MSG_ROOT_WAIT);
				} else {// 以下代码段为Android 4.2以下的处理
					if (AirplaneMode.setAirplaneMode(this.getContext(), false) == AirplaneMode.SwitchResult.Fail) {
						this.handler.sendEmptyMessage(MSG_FAIL);
					} else {
						// Below API 17 the switch call returns at once, so MSG_CLOSE waits up to
						// 30 seconds for the state to read Off.
						this.handler.sendMessage(this.handler.obtainMessage(MSG_CLOSE, 30, 1));
					}
				}
			} else {
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that may
				// not be an Activity. The run ends as successful, leaving the user to switch the
				// mode off.
				Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				this.finishWith("请关闭飞行模式后重试", true);
			}
		}

		@Override
		public void stop() {
			if (this.handler != null) {
				this.handler.removeCallbacksAndMessages(null);
				this.handler = null;
			}
		}

		@Override
		public void onChoice(boolean okOrCancel) {
			// Nothing
		}

		private static final class AirplaneCloseHandler extends WeakHandler<AirplaneModeCloseStep> {

			private final AirplaneModeChecker checker;

			public AirplaneCloseHandler(AirplaneModeCloseStep step) {
				super(step);
				this.checker = new AirplaneModeChecker(step.getContext());
			}

			@Override
			public void onMessage(AirplaneModeCloseStep step, Message msg) {
				switch (msg.what) {
					// Polls the root thread every second. A true result starts the 30-second off
					// check, and false fails.
					case MSG_ROOT_WAIT: {
						step.showMessage("正在等待root授权……");
						Boolean isRoot = step.rootThread.getRootResult();
						if (isRoot == null) {
							sendEmptyMessageDelayed(MSG_ROOT_WAIT, 1000);
						} else if (isRoot) {
							sendMessage(obtainMessage(MSG_CLOSE, 30, 0));
						} else {
							sendEmptyMessage(MSG_FAIL);
						}
						break;
					}
					case MSG_CLOSE:
						step.showMessage(String.format("正在关闭飞行模式，请稍候…… %d", msg.arg1));
						if (this.checker.isAirplaneModeOff()) {
							step.showMessage("飞行模式已成功关闭");
							// The same reporter and pending record carry on, so the restarted
							// checks add to this run's action log. The new PermissionCheckStep
							// replaces this step as current, which stops this handler.
							step.owner.startPermissionCheck();
						} else {
							int remainTimeInSecond = msg.arg1;
							if (remainTimeInSecond <= 0) {
								sendEmptyMessage(MSG_FAIL);
							} else {
								sendMessageDelayed(obtainMessage(MSG_CLOSE, remainTimeInSecond - 1, 0), 1000);
							}
						}
						break;
					case MSG_FAIL:
						// Removes queued countdown messages before finishing. The message depends
						// on API level: at 17 or above the failure is the root grant.
						this.removeCallbacksAndMessages(null);
						step.finishWith(AirplaneModeChecker.isApiSupported() ? "未能取得root授权" : "无法关闭飞行模式", false);
						break;
				}
			}
		}

		/**
		 * An inner class, so it holds its step strongly and uses the step's context to switch
		 * airplane mode off through root. Its result stays null until run ends, and the handler
		 * polls for it.
		 */
		private class AirplaneRootThread extends Thread {

			private Boolean rootResult;

			public Boolean getRootResult() {
				return rootResult;
			}

			@Override
			public void run() {
				if (AirplaneMode.SwitchResult.Fail == AirplaneMode.setViaRoot(getContext(), false)) {
					this.rootResult = false;
				} else {
					this.rootResult = true;
				}
			}
		}
	}
}
