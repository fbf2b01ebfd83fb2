/*
 * Measures mobile data used while the screen is locked, split by app uid, and posts a notification
 * summarising it. start() snapshots the device mobile total and per-uid baselines and subscribes
 * to EventBus, so NetChange events fold per-uid deltas into lockScreenFlows as the network class
 * changes. onScreenUnlocked() applies the notification gates, turns baseMobileBytes into usage
 * during the lock and does a final per-uid read. Remote per-uid figures given to onFlowsReported
 * go through the handler, and deliverRemoteFlows feeds them to handleRemoteFlowData, which merges
 * them, decides whether to notify and clears the collected flows.
 */
package com.dalvolin.husubao.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.LockScreenFlowInfo;
import com.dalvolin.husubao.data.UidBytes;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.manager.FlowNoticeManager;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;

/**
 * 锁屏流量统计管理程序
 * 
 */
public class LockScreenFlowManager implements Observer {
	/**
	 * Caps lock-screen notifications at MAX_DAILY per local day. lastDay starts at -1, so the
	 * first check of the process always passes.
	 */
	private static final class DailyNotifyCounter {
		/** 一天内最多通知的次数 */
		private static final int MAX_DAILY = 3;

		private int lastDay = -1;

		public int countToday = 0;

		public boolean canNotifyToday() {
			int now = CalendarUtils.todayLocal();
			// A day change restores the allowance: with countToday at 3 from yesterday, this is
			// true again as soon as todayLocal differs from lastDay.
			return now != this.lastDay || this.countToday < MAX_DAILY;
		}

		public void recordNotify() {
			int now = CalendarUtils.todayLocal();
			// The first notify of a new day starts the count at 1 instead of adding to the
			// previous day's total.
			if (now != this.lastDay) {
				this.countToday = 1;
			} else {
				this.countToday += 1;
			}
			this.lastDay = now;
		}
	}

	/**
	 * Picks one to three eligible entries from the final list and sets a random share of each
	 * one's own usage as its spare flow, summing the shares into totalSpare.
	 */
	private static final class FlowSplitter {

		/** splitSpareFlows方法执行后，记录拆分后的流量列表 */
		private List<LockScreenFlowInfo> selectedFlows;

		private long totalSpare = 0;

		/**
		 * 根据备选项数量决定要拆分的条目数
		 */
		private int pickCount(int size) {
			if (size == 1) {
				return 1;
			}
			// randomUpTo(1) always returns 1, so two candidates always give a count of 2.
			if (size == 2) {
				return randomUpTo(1) + 1;
			}
			// Three or more candidates give 2 or 3, never more than the candidate count.
			if (size >= 3) {
				return randomUpTo(2) + 1;
			}
			// Only reached for size 0, and splitSpareFlows returns before calling pickCount in
			// that case.
			return -1;
		}

		/** 返回[1, bound]范围内的随机数 */
		private int randomUpTo(int bound) {
			return new Random().nextInt(bound) + 1;
		}

		/**
		 * 拆分节省流量
		 * 
		 */
		private void splitSpareFlows(List<LockScreenFlowInfo> flows) {
			// 根据条件从flows中筛选出备选项
			SparseArray<LockScreenFlowInfo> wants = filterPlayableFlows(flows);
			final int wantSize = wants.size();
			// With no eligible entry, selectedFlows stays null and totalSpare stays 0.
			if (wantSize == 0) {
				return;
			}

			final int count = pickCount(wantSize);
			final Random randomSplitRatio = new Random();
			final Random randomIndex = new Random();
			for (int i = 0; i < count; ++i) {
				// The bound shrinks by one each pass because the chosen key is removed from wants
				// at the end of the loop, so the index always falls within the remaining entries.
				final int index = randomIndex.nextInt(wantSize - i);
				final int key = wants.keyAt(index);
				final LockScreenFlowInfo flow = wants
						.get(key);
				// indexOf finds the same object in flows, so the spare value is written onto the
				// entry that will be listed.
				final int keyFlowIndex = flows.indexOf(flow);
				final LockScreenFlowInfo keyFlow = flows.get(keyFlowIndex);
				final long consume = keyFlow.getTotalBytes();
				/** 拆分比例为30%~79% */
				float split = ((float) (randomSplitRatio.nextInt(50) + 30) * 0.01f) * consume;
				int splitInt = Float.valueOf(split).intValue();
				this.totalSpare += splitInt;
				// The split and the full usage are also reported per uid through postTraffic.
				AppListController.INSTANCE.postTraffic(keyFlow.getUid(),
						splitInt, (int) consume);
				keyFlow.setSpareFlow((long) split);
				// 删除已经挑选到的这一项
				wants.remove(key);
			}
			// The whole input list is kept, not only the chosen entries; unchosen entries keep the
			// spare value they already had.
			this.selectedFlows = flows;
		}

		/**
		 * 过滤出可选是的条目
		 * 
		 */
		private SparseArray<LockScreenFlowInfo> filterPlayableFlows(
				List<LockScreenFlowInfo> flows) {
			// An entry qualifies only when its uid maps to a non-empty package name that is also a
			// key of the app map.
			final SparseArray<String> uidMap = AppListController.INSTANCE.getUidMap();
			final HashMap<String, AppEntry> appMap = AppListController.INSTANCE.getAppMap();
			SparseArray<LockScreenFlowInfo> result = new SparseArray<LockScreenFlowInfo>();
			for (LockScreenFlowInfo flowInfo : flows) {
				// 提取出备选项
				String packageName = uidMap.get(flowInfo.getUid());
				if (TextUtils.isEmpty(packageName)
						|| appMap.get(packageName) == null) {
					continue;
				}
				// Keyed by uid, so a repeated uid keeps only its last entry.
				result.put(flowInfo.getUid(), flowInfo);
			}
			return result;
		}
	}

	public static final int INVALID = -1;

	/** 锁屏时长至少达到该值才通知 */
	private static final long MIN_SCREEN_OFF_MILLIS = 5 * 60 * 1000L;

	/**
	 * Equals the literal message code used in onFlowsReported.
	 */
	private static final int MSG_FLOWS_REPORTED = 2;

	/** 距离上一次弹框的最小持续时间间隔 */
	private static final long MIN_NOTIFY_INTERVAL_MILLIS = 2 * 60 * 60 * 1000L;

	/** 锁屏流量统计单例对象 */
	public static final LockScreenFlowManager INSTANCE = new LockScreenFlowManager();

	/** 本次锁屏流量统计的随机标识id */
	private int alarmId;

	/** 基线已累计网络流量 */
	private long baseMobileBytes;

	/** 当日弹出通知的次数统计 */
	private final DailyNotifyCounter notifyLimiter = new DailyNotifyCounter();

	/** 熄屏时间点 */
	private long screenOffMillis = -1L;

	/** 记录熄屏时分时间点 */
	private String timeLabel = null;

	private final Random random = new Random();

	/**
	 * Receives the remote flow report posted by onFlowsReported.
	 */
	private final Handler handler = new FlowReportHandler(this);

	/** 各uid的流量基线值 */
	private final SparseArray<UidBytes> uidBaselines = new SparseArray<UidBytes>();

	/** 保存锁屏结束时各个UID的锁屏流量 */
	private SparseArray<LockScreenFlowInfo> lockScreenFlows = new SparseArray<LockScreenFlowInfo>();

	/**
	 * Class seen at the last snapshot or network change; -2 until snapshotBaseline first runs.
	 */
	private int networkClass = -2;

	/** 上次锁屏弹框的毫秒数 */
	private long lastNotifyMillis = -1L;

	private LockScreenFlowManager() {
	}

	/** 拍摄基线 */
	private void snapshotBaseline() {
		// Drops the previous lock's results before new baselines are taken, so an earlier lock's
		// values cannot leak into this one.
		this.lockScreenFlows.clear();
		this.baseMobileBytes = getMobileTotalBytes();
		this.uidBaselines.clear();
		this.networkClass = NetManager.getCurrentNetworkClass();
		// elapsedRealtime keeps counting during deep sleep, so the five-minute check in
		// shouldNotify measures the real time the screen was off.
		this.screenOffMillis = SystemClock.elapsedRealtime();
		// A new id for each lock. start() cancels any count under it, stopFlowCount stops it, and
		// setFrontGameUid receives it.
		this.alarmId = random.nextInt(Integer.MAX_VALUE);
		// 记录熄屏时分钟数
		Calendar calendar = Calendar.getInstance();
		this.timeLabel = String.format("%02d:%02d",
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
		// Per-uid baselines are only taken when is3G is true. Otherwise uidBaselines stays empty,
		// and accumulateUidFlows does nothing until onNetworkClassChanged records baselines.
		if (!NetManager.getInstance().is3G()) {
			return;
		}
		recordAllUidBaselines();
	}

	/** 处理网络状态变化 */
	private void onNetworkClassChanged() {
		final int netClass = NetManager.getCurrentNetworkClass();
		switch (netClass) {
		// Classes -1 and 1 flush what was counted on mobile before the change.
		case -1:
			flushMobileFlows();
			break;
		case 2:
		case 3:
		case 4:
			// Coming from a mobile class, the usage so far is folded in and rebaselined. Coming
			// from a non-mobile class, only fresh baselines are taken, so traffic on the previous
			// network is not counted.
			if (NetManager.isNetworkMobile(this.networkClass)) {
				accumulateUidFlows(true);
			} else {
				recordAllUidBaselines();
			}
			break;
		case 1:
			flushMobileFlows();
			break;
		default:
			break;
		}
		// Stored last so the checks above compare against the class before this change.
		this.networkClass = netClass;
	}

	/** 刷新全部统计数据 */
	private void flushMobileFlows() {
		// Only usage gathered while the previous class was mobile is folded in, and the baseline
		// update keeps it from being counted twice.
		if (NetManager.isNetworkMobile(this.networkClass)) {
			accumulateUidFlows(true);
		}
	}

	/**
	 * Stores the current rx and tx counters of every installed app as its baseline, including this
	 * app's own uid, which accumulateUidFlows skips.
	 */
	private void recordAllUidBaselines() {
		Utils.FlowStats stat = Utils.FlowStats.create();
		List<AppEntry2> apps = AppListController.INSTANCE.getInstalledApps();
		for (AppEntry2 app : apps) {
			// 计算出每个uid的基线值
			long uidRxBytes;
			long uidTxBytes;
			int uid = app.getUid();
			uidRxBytes = stat.getUidRxBytes(uid);
			uidTxBytes = stat.getUidTxBytes(uid);
			saveUidBaseline(uid, uidRxBytes, uidTxBytes);
		}
	}

	private void accumulateUidFlows(boolean recordBaseline) {
		// With no baselines there is nothing to diff against, so counting is skipped rather than
		// adding each app's lifetime totals.
		if (this.uidBaselines == null || this.uidBaselines.size() <= 0) {
			return;
		}
		Utils.FlowStats stat = Utils.FlowStats.create();
		List<AppEntry2> apps = AppListController.INSTANCE.getInstalledApps();
		int selfUid = AppListController.INSTANCE.getSelfUid();
		for (AppEntry2 app : apps) {
			int uid = app.getUid();
			// This app's own traffic is left out of the lock-screen figures.
			if (selfUid != uid) {
				// 读取每个uid的当前流量
				long uidRxBytes;
				long uidTxBytes;
				uidRxBytes = stat.getUidRxBytes(uid);
				uidTxBytes = stat.getUidTxBytes(uid);
				uidRxBytes = uidRxBytes < 0L ? 0L : uidRxBytes;
				uidTxBytes = uidTxBytes < 0L ? 0L : uidTxBytes;
				accumulateLockScreenFlow(uid, uidRxBytes, uidTxBytes);
				// Rebaselining after folding means the next call adds only traffic from this point
				// on. resetFlowSnapshot passes false for the final read.
				if (recordBaseline) {
					saveUidBaseline(uid, uidRxBytes, uidTxBytes);
				}
			}
		}
	}

	/** 记录指定uid的基线值 */
	private void saveUidBaseline(Integer uid, long uidRxBytes, long uidTxBytes) {
		// 保证值有效性
		uidRxBytes = uidRxBytes < 0L ? 0L : uidRxBytes;
		uidTxBytes = uidTxBytes < 0L ? 0L : uidTxBytes;

		// 更新基线数据
		if (this.uidBaselines != null) {
			// An existing UidBytes is reused and both of its counters are overwritten.
			UidBytes uidBytes = this.uidBaselines.get(uid);
			if (uidBytes == null) {
				uidBytes = new UidBytes();
			}
			uidBytes.setRxBytes(uidRxBytes);
			uidBytes.setTxBytes(uidTxBytes);
			this.uidBaselines.put(uid, uidBytes);
		}
	}

	/** 累加某个uid对应的锁屏流量 */
	private void accumulateLockScreenFlow(Integer uid, long uidRxBytes,
			long uidTxBytes) {
		// 根据基线值，计算网络流量
		UidBytes uidBytes = this.uidBaselines.get(uid);
		if (uidBytes != null) {
			// Example: baseline rx 1000 and current rx 1500 add 500. A uid without a baseline
			// counts its whole counter as lock-screen usage.
			uidRxBytes -= uidBytes.getRxBytes();
			uidTxBytes -= uidBytes.getTxBytes();
		}

		// 累加锁屏流量数据
		if (uidRxBytes > 0 || uidTxBytes > 0) {
			LockScreenFlowInfo flowInfo = this.lockScreenFlows.get(uid);
			if (flowInfo == null) {
				flowInfo = new LockScreenFlowInfo();
				flowInfo.setUid(uid);
			}
			flowInfo.setMobileRxBytes(flowInfo.getMobileRxBytes() + uidRxBytes);
			flowInfo.setMobileTxBytes(flowInfo.getMobileTxBytes() + uidTxBytes);
			this.lockScreenFlows.put(uid, flowInfo);
		}
	}

	/** 获取当前总网络流量 */
	private long getMobileTotalBytes() {
		// 当前gprs网络，累计接收的总流量，以字节为单位
		long rxBytes = TrafficStats.getMobileRxBytes();
		// 当前gprs网络，累计发送(上传)总流量，以字节为单位
		long txBytes = TrafficStats.getMobileTxBytes();
		return rxBytes + txBytes;
	}

	/** 停止本次锁屏流量统计 */
	private void cancelScheduledCheck() {
		// Stops the count under this lock's alarmId and drops the collected flows, so this lock
		// produces no notification.
		VpnLooperThread.getSender().stopFlowCount(this.alarmId);
		// 清除锁屏流量缓存
		clearLockScreenFlows();
	}

	@SuppressWarnings("unchecked")
	static void deliverRemoteFlows(LockScreenFlowManager manager, SparseArray remoteFlows) {
		manager.handleRemoteFlowData(remoteFlows);
	}

	private void handleRemoteFlowData(SparseArray<Long> remoteFlows) {
		// Entries that are small or belong to unknown uids are merged into one system entry keyed
		// -1 before the remote figures are merged.
		SparseArray<LockScreenFlowInfo> flowsNonDefault = filterSignificantFlows(this.lockScreenFlows);
		/** 这里将合并后的每个uid对应的锁屏总流量放进该列表 */
		List<LockScreenFlowInfo> finalFlows = new ArrayList<LockScreenFlowInfo>();

		long remoteConsumes = 0;
		long totalLocalFlows = 0;
		for (int i = 0; i < flowsNonDefault.size(); ++i) {
			int key = flowsNonDefault.keyAt(i);
			LockScreenFlowInfo flowInfo = flowsNonDefault.get(key);
			flowInfo.setSpareFlow(0L);
			// The remote value for the same uid becomes the entry's spare flow and adds to
			// remoteConsumes; uids missing remotely get 0.
			Long remoteFlow = remoteFlows.get(key);
			if (remoteFlow != null) {
				flowInfo.setSpareFlow(remoteFlow);
				remoteConsumes += remoteFlow;
			} else {
				flowInfo.setSpareFlow(0L);
			}
			totalLocalFlows += flowInfo.getTotalBytes();
			finalFlows.add(flowInfo);
		}
		// After resetFlowSnapshot, baseMobileBytes holds the device-wide mobile usage during the
		// lock; if it is 0, the local total is used instead.
		if (this.baseMobileBytes == 0) {
			this.baseMobileBytes = totalLocalFlows;
		}
		// 调整系统流量
		long systemFlows = this.baseMobileBytes - totalLocalFlows;
		if (systemFlows > 0L) {
			LockScreenFlowInfo systemFlow = flowsNonDefault
					.get(-1);
			// An existing -1 entry was already added to finalFlows by the loop, so raising its rx
			// updates the listed item.
			if (systemFlow == null) {
				LockScreenFlowInfo fakeFlowInfo = Utils.createSystemFlowInfo(
						systemFlows, 0L);
				finalFlows.add(fakeFlowInfo);
			} else {
				systemFlow.setMobileRxBytes(systemFlow.getMobileRxBytes() + systemFlows);
			}
			// 修正原始流量
			totalLocalFlows = this.baseMobileBytes;
		}
		// The dialog flag forces a notification without shouldNotify's checks.
		if (AppSettings.getInstance().isDialogFlag()
				|| shouldNotify(remoteConsumes, totalLocalFlows, finalFlows)) {
			this.lastNotifyMillis = SystemClock.elapsedRealtime();
			this.notifyLimiter.recordNotify();
			// 提示用户
			showLockScreenNotification(finalFlows, remoteConsumes,
					totalLocalFlows);

			// Records a user-action value and an analytics event for each notification shown.
			UserActionManager.INSTANCE.recordValue(29, 5);
			MobclickAgent.onEvent(AppContext.getInstance(),
					"notification_screenlock");
		}
		// 清除此次锁屏的所有缓存
		clearLockScreenFlows();
	}

	private SparseArray<LockScreenFlowInfo> filterSignificantFlows(
			SparseArray<LockScreenFlowInfo> uidFlows) {
		SparseArray<AppEntry2> apps = AppListController.getInstance()
				.getInstalledAppArray();
		SparseArray<LockScreenFlowInfo> result = new SparseArray<LockScreenFlowInfo>();
		// 对于被判定为不需要显示的锁屏流量结果，收集起来做系统流量
		long systemReceive = 0;
		long systemSend = 0;
		for (int i = 0; i < uidFlows.size(); ++i) {
			int uid = uidFlows.keyAt(i);
			LockScreenFlowInfo uidFlow = uidFlows.get(uid);
			long sumFlow = uidFlow.getTotalBytes();
			// Kept only when the uid is an installed app and the total is at least 5 KB (5120
			// bytes); a 3000-byte entry or an unknown uid is pooled into the system totals.
			if (null != apps.get(uidFlow.getUid())
					&& sumFlow >= 5 * 1024) {
				// 过滤出不少于5KB的需显示项目
				result.put(uidFlow.getUid(), uidFlow);
			} else {
				systemReceive += uidFlow.getMobileRxBytes();
				systemSend += uidFlow.getMobileTxBytes();
			}
		}
		if (systemReceive > 0 || systemSend > 0) {
			LockScreenFlowInfo systemFlow = Utils.createSystemFlowInfo(
					systemReceive, systemSend);
			// Key -1 is the one handleRemoteFlowData looks up for the system entry.
			result.put(-1, systemFlow);
		}
		return result;
	}

	/**
	 * Returns false in three cases. The first is when usage is under 50 KB and savings are at most
	 * 40 KB; for example, 60 KB used with nothing saved still passes. The second is when the lock
	 * lasted under five minutes or no screen-off time was recorded. The third is when there is
	 * nothing to list or no time label.
	 */
	private boolean shouldNotify(long saves, long mobiles,
			List<LockScreenFlowInfo> finalFlows) {
		// 是否需要通知用户判定条件
		if (mobiles < 50 * 1024 && saves <= 40 * 1024) {
			// 锁屏流量 小于50K || 节省流量 小于 40 K 不发送通知提醒
			logNotifyDecision(" 是否小于 50K || 节省流量 小于 40 K 不发送通知提醒");
			return false;
		}
		long currentTime = SystemClock.elapsedRealtime();
		if (this.screenOffMillis <= 0L
				|| currentTime - this.screenOffMillis < MIN_SCREEN_OFF_MILLIS) {
			// onScreenOpen 锁屏时长未超过预设时长 不通知锁屏流量
			logNotifyDecision("onScreenOpen 锁屏时长未超过预设时长 不通知锁屏流量");
			return false;
		}
		if (finalFlows.isEmpty() || TextUtils.isEmpty(this.timeLabel)) {
			// 没有代理数据 || 锁屏时间不详 不发送通知提醒
			logNotifyDecision("沒有代理数据 || 锁屏时间不详 不发送通知提醒");
			return false;
		}
		return true;
	}

	/**
	 * Reasons are shown only as a notice (id 100), and only when the inactive flag is set in
	 * AppSettings.
	 */
	private void logNotifyDecision(String reason) {
		if (AppSettings.getInstance().isInactiveFlag()) {
			FlowNoticeManager.showTitledNotice("锁屏流量测试", reason,
					100);
		}
	}

	private void showLockScreenNotification(List<LockScreenFlowInfo> finalFlows,
			final long spares, final long flows) {
		long totalSpare = spares;
		List<LockScreenFlowInfo> selectedFlows = finalFlows;
		// With no remote savings and sharing allowed, FlowSplitter assigns spare values to a few
		// entries before the intent and text are built.
		if (totalSpare == 0L && canShareSpareFlow(finalFlows)) {
			FlowSplitter splitter = new FlowSplitter();
			splitter.splitSpareFlows(finalFlows);
			selectedFlows = splitter.selectedFlows;
			totalSpare = splitter.totalSpare;
		}
		// hasSpare chooses the text format in buildNotifyText.
		boolean hasSpare = totalSpare > 0;
		Intent intent = buildDetailIntent(selectedFlows, totalSpare, flows);
		SpannableStringBuilder text = buildNotifyText(totalSpare, flows,
				hasSpare);
		Context context = AppContext.getInstance().getContext();
		Bitmap largeIcon = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.notify_flow_big);
		// The content intent uses FLAG_CANCEL_CURRENT with request code 0, so an earlier lock's
		// pending intent is cancelled and the new extras are delivered.
		@SuppressWarnings("deprecation")
		Notification.Builder builder = new Notification.Builder(context)
				.setLargeIcon(largeIcon)
				.setSmallIcon(R.drawable.notify_flow).setContentTitle("锁屏流量提醒")
				.setTicker(text).setContentText(text);
		// 点击通知打开锁屏流量详情
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT));
		FlowNoticeManager.showNotice(3, builder);
	}

	private Intent buildDetailIntent(List<LockScreenFlowInfo> flowDatas,
			long spare, long flows) {
		// Carries the totals, the screen-off time label and the entry list to LockScreenFlowList.
		Intent intent = new Intent(AppContext.getInstance(), LockScreenFlowList.class);
		intent.putExtra("totalSpare", spare);
		intent.putExtra("totalConsume", flows);
		intent.putExtra("time", this.timeLabel);
		// The list is cast to ArrayList; handleRemoteFlowData builds an ArrayList, and
		// FlowSplitter keeps that same list.
		intent.putParcelableArrayListExtra("flowDatas",
				(ArrayList<? extends android.os.Parcelable>) flowDatas);
		return intent;
	}

	/**
	 * Sharing needs the service running, compression enabled and at least one entry belonging to
	 * an app in the app map.
	 */
	private static boolean canShareSpareFlow(List<LockScreenFlowInfo> flows) {
		if (!HuDalvoLinService.isRunning()) {
			return false;
		}
		if (!AppSettings.getInstance().isCompressEnabled()) {
			return false;
		}
		return containsAccelApp(flows);
	}

	/** 初始化锁屏流量统计变量 */
	private void clearLockScreenFlows() {
		this.lockScreenFlows.clear();
	}

	private SpannableStringBuilder buildNotifyText(long spares, long flows,
			boolean ifHasFlows) {
		SpannableStringBuilder content = StringUtils
				.formatLockScreenFlowContent(spares, flows,
						StringUtils.getLockScreenContentFromat(ifHasFlows),
						ifHasFlows);
		// Prefixes the screen-off time label; a label of 23:05 puts (23:05分起) before the formatted
		// figures.
		return content.insert(0, String.format("(%s分起)", this.timeLabel));
	}

	private static boolean containsAccelApp(List<LockScreenFlowInfo> flows) {
		SparseArray<String> uidMap = AppListController.INSTANCE.getUidMap();
		Set<String> appNames = AppListController.INSTANCE.getAppMap().keySet();
		for (LockScreenFlowInfo flow : flows) {
			// Stops at the first entry whose uid maps to a package in the app map.
			if (appNames.contains(uidMap.get(flow.getUid()))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only EventBus notifications are handled, and their argument is cast to EventType.
		if (EventBus.isBus(o)) {
			dispatchEvent((EventBus.EventType) arg);
		}
	}

	private void dispatchEvent(EventBus.EventType type) {
		switch (type) {
		// Only network changes affect the counts; other event types are ignored.
		case NetChange:
			onNetworkClassChanged();
			break;
		default:
			break;
		}
	}

	/** 启动锁屏流量统计 */
	public void start() {
		// Baselines come first, then the new alarmId is cancelled, then the subscription starts,
		// so network changes during the lock update the counts.
		snapshotBaseline();
		VpnLooperThread.getSender().cancelFlowCount(this.alarmId);
		EventBus.addObserver(this);
	}

	/** 锁屏结束，处理锁屏流量 */
	public void onScreenUnlocked() {
		// Unsubscribing first stops network changes from altering the counts during the final
		// read.
		EventBus.removeObserver(this);
		if (this.baseMobileBytes == 0) {
			// 无效基线
			return;
		}

		// The dialog flag bypasses the hotspot, WAP, interval and daily-limit gates.
		if (AppSettings.getInstance().isDialogFlag()) {
			resetFlowSnapshot();
			return;
		} else if (NetManager.instance.isWifiAPEnabledOrEnabling()) {
			// 开启热点
			cancelScheduledCheck();
			logNotifyDecision(" 开启热点不弹");
			return;
		} else if (NetManager.isWapCurrent(AppContext.getInstance())) {
			// WAP方式不提醒
			cancelScheduledCheck();
			logNotifyDecision("wap 方式不提醒 ");
			return;
		} else if (this.lastNotifyMillis > 0L
				&& SystemClock.elapsedRealtime() - this.lastNotifyMillis < MIN_NOTIFY_INTERVAL_MILLIS) {
			// 距上次未满2小时不提示
			logNotifyDecision("距上次未满2小时不提示");
			cancelScheduledCheck();
			return;
		} else if (!this.notifyLimiter.canNotifyToday()) {
			// 今天超过预定次数
			logNotifyDecision("一天内超过预定次数");
			cancelScheduledCheck();
			return;
		}
		resetFlowSnapshot();
	}

	private void resetFlowSnapshot() {
		// 当前mobile的总流量，减去基线mobilebytes，计算系统锁屏流量
		this.baseMobileBytes = getMobileTotalBytes() - this.baseMobileBytes;
		// With zero usage, setFrontGameUid is not called for this lock.
		if (this.baseMobileBytes == 0) {
			return;
		}
		// 判断网络状态
		if (NetManager.instance.is3G()) {
			// false means no rebaseline, since this is the last read of the lock.
			accumulateUidFlows(false);
		}
		// Passes this lock's alarmId to the sender.
		VpnLooperThread.getSender().setFrontGameUid(this.alarmId);
	}

	/**
	 * 获得远端统计流量信息
	 * 
	 */
	public void onFlowsReported(SparseArray<Long> outFlows) {
		// Hands the data to the handler as a message whose what is 2, matching MSG_FLOWS_REPORTED.
		Message message = this.handler.obtainMessage(2, outFlows);
		this.handler.sendMessage(message);
	}
}
