/*
 * Keeps one ongoing status notification, posted under MAIN_NOTICE_ID, that shows the service
 * state, today's traffic and up to three app icons, and also posts separate one-shot notices. The
 * singleton observes EventBus and forwards each event to the current NoticeState; switchState
 * releases the old state, installs a new one and rebuilds the view through initNotification and
 * refresh. All states share the single notification field and its RemoteViews. Each edit is
 * bracketed by beginUpdate/endUpdate, so the notification is re-posted once, when the outermost
 * bracket closes. States derived from DataState also run a one-minute handler that performs
 * refreshes deferred by top-task changes.
 */
package com.dalvolin.husubao.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.dalvolin.husubao.OnOffState;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AccelApp;
import com.dalvolin.husubao.data.ActionGroup;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.repair.AirplaneMode;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.ui.AppStart;
import com.dalvolin.husubao.ui.Feedback;
import com.dalvolin.husubao.ui.MainActivity;
import com.dalvolin.husubao.ui.RecommendedActivity;
import com.dalvolin.husubao.ui.SpareTraffic;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.BitMapUtils;
import com.dalvolin.husubao.utils.StringUtils;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class FlowNoticeManager implements Observer {
	public static final int SERVICE_NOTICE_ID = 1;
	public static final int FLOW_OVER_NOTICE_ID = 2;
	public static final int VPN_NOTICE_ID = 3;
	public static final int SPARE_NOTICE_ID = 4;
	public static final int RECOMMEND_NOTICE_ID = 6;
	/**
	 * Upper bound of the id range 1..NOTICE_CLEAR_LIMIT that cancelAll cancels; ids 6 and
	 * MAIN_NOTICE_ID fall outside it.
	 */
	public static final int NOTICE_CLEAR_LIMIT = 5;
	private static final int FEEDBACK_NOTICE_ID = 1;
	private static final int PROMO_NOTICE_ID = 6;
	private static final int MAIN_NOTICE_ID = 20140526;
	/**
	 * Created when the class is first loaded, so the constructor's AppContext lookup must already
	 * work at that moment.
	 */
	public static final FlowNoticeManager INSTANCE = new FlowNoticeManager();

	/**
	 * The ongoing status notification, or null while idle or before the first state switch;
	 * refreshState only acts while this is null.
	 */
	private Notification notification;

	private final Context context;
	private final NotificationManager notificationManager;

	/**
	 * Periodic tick, started by each DataState, that performs a refresh onTopTaskChange postponed,
	 * once a full interval has passed since the last icon refresh.
	 */
	private static final class RefreshHandler extends WeakHandler<DataState> {

		private static final long REFRESH_INTERVAL = 60000L;

		public RefreshHandler(DataState outer) {
			super(outer);
		}

		@Override
		protected void onMessage(DataState outer, Message msg) {
			// Example: icons last refreshed at 100000 ms and a top-task change at 130000 sets
			// pendingRefresh; a tick at 170000 sees 70000 elapsed and refreshes.
			if (outer.pendingRefresh
					&& SystemClock.elapsedRealtime() - outer.refreshTime >= REFRESH_INTERVAL) {
				outer.refresh();
			}
			// Reschedules itself unconditionally, so ticks continue until DataState.onRelease
			// removes the messages.
			sendEmptyMessageDelayed(1, REFRESH_INTERVAL);
		}
	}

	/**
	 * State with no status notification; its updateNotice posts a standalone notice instead of
	 * writing into the status view.
	 */
	private class IdleState extends NoticeState {

		@Override
		public void initNotification() {
			// Unlike the base version this does not build or refresh anything; it removes the
			// ongoing notification and clears the field, which turns every view setter into a
			// no-op.
			if (notification != null) {
				notificationManager.cancel(MAIN_NOTICE_ID);
				notification = null;
			}
		}

		@Override
		public String getText() {
			return null;
		}

		@Override
		protected void updateContent() {
		}

		@Override
		protected boolean applyContent() {
			return true;
		}

		@Override
		protected void updateTraffic(boolean force) {

		}

		@Override
		public void setVpnState(boolean isVpnOn) {
		}

		@Override
		public void onNetChange() {
		}

		@Override
		public void onAppCountChange() {
		}

		@Override
		public void onTopTaskChange() {
		}

		@Override
		public void addItem(ActionGroup data) {

		}

		@Override
		public void updateNotice(int noticeId, String text) {
			// The noticeId passed in is used both as the notification id and as the PendingIntent
			// request code, so notices with different ids keep separate intents.
			Notification.Builder builder = createBuilder("省流量报告", text,
					R.drawable.notify_save_big, R.drawable.notify_save);
			Intent intent = createLaunchIntent(noticeId, SpareTraffic.class);
			PendingIntent pendingIntent = createPendingIntent(
					noticeId, intent);
			builder.setContentIntent(pendingIntent);
			showNotice(noticeId, builder);
		}

		@Override
		public void onAirplaneModeChanged() {

		}

		@Override
		public void onClick(int noticeId) {

		}
	}

	/**
	 * Base of all states; holds the shared view-editing helpers plus the refresh pipeline that
	 * subclasses fill in through the abstract hooks.
	 */
	abstract class NoticeState {
		// Nesting depth of updates; the notification is re-posted when it drops to zero
		private int refCount;

		public final void beginUpdate() {
			++refCount;
		}

		public abstract String getText();

		/**
		 * Calls without a matching beginUpdate are ignored, so refCount cannot go negative.
		 */
		public final void endUpdate() {
			if (refCount > 0) {
				--refCount;
				if (refCount == 0) {
					if (FlowNoticeManager.this.notification != null) {
						notificationManager.notify(MAIN_NOTICE_ID,
								FlowNoticeManager.this.notification);
					}
				}
			}
		}

		public void initNotification() {
			// The notification is built only once and then reused across state switches;
			// IdleState's override is what discards it.
			if (FlowNoticeManager.this.notification == null) {
				Notification.Builder b = new Notification.Builder(context);
				b.setSmallIcon(R.drawable.app_icon).setContentTitle("");
				PendingIntent pendingIntent = createContentIntent();
				b.setContentIntent(pendingIntent);
				FlowNoticeManager.this.notification = b.getNotification();
				// Assigning rather than OR-ing replaces any default flags, leaving only ongoing,
				// so the entry cannot be swiped away.
				FlowNoticeManager.this.notification.flags = Notification.FLAG_ONGOING_EVENT;
				FlowNoticeManager.this.notification.contentView = new RemoteViews(
						context.getPackageName(), R.layout.notification);
			}
			// Runs even when the notification already exists, so a new state always redraws the
			// shared view.
			refresh();
		}

		protected final PendingIntent createContentIntent() {
			final Intent intent = createLaunchIntent(MAIN_NOTICE_ID, AppStart.class);
			// Request code 0 with FLAG_UPDATE_CURRENT means each call replaces the extras of the
			// same PendingIntent rather than creating a new one.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					FlowNoticeManager.this.context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			return pendingIntent;
		}

		public abstract void setVpnState(boolean isVpnOn);

		/**
		 * Hook called by switchState before a state is replaced; by default there is nothing to
		 * release.
		 */
		public void onRelease() {

		}

		/**
		 * Returns null when no notification exists, which the setters below treat as "do nothing".
		 */
		protected final RemoteViews getContentView() {
			return (FlowNoticeManager.this.notification == null) ? null
					: FlowNoticeManager.this.notification.contentView;
		}

		protected final void setStateText(CharSequence text) {
			RemoteViews views = getContentView();
			if (views != null) {
				// The bracket ensures a setter called alone re-posts immediately, while inside
				// refresh it only adds to the outer count.
				beginUpdate();
				try {
					views.setTextViewText(R.id.text_state, text);
				} finally {
					endUpdate();
				}
			}
		}

		protected final void setMonthText(CharSequence text) {
			RemoteViews views = getContentView();
			if (views != null) {
				beginUpdate();
				try {
					views.setTextViewText(R.id.text_month, text);
				} finally {
					endUpdate();
				}
			}
		}

		protected final void setBackgroundNotice(boolean isVpnOn) {
			RemoteViews views = getContentView();
			if (views != null) {
				beginUpdate();
				int resId = isVpnOn ? R.drawable.notice_on
						: R.drawable.notice_off;
				try {
					views.setImageViewResource(R.id.bg_tv_notice_flow, resId);
				} finally {
					endUpdate();
				}
			}
		}

		/**
		 * Removes every icon added earlier so each refresh rebuilds the icon row from scratch.
		 */
		private void clearImages() {
			RemoteViews views = getContentView();
			if (views != null) {
				beginUpdate();
				try {
					views.removeAllViews(R.id.image_group);
				} finally {
					endUpdate();
				}
			}
		}

		protected final void addBitmap(Bitmap bitmap) {
			if (bitmap != null) {
				addItem(new BitmapItem(this, bitmap));
			}
		}

		protected final void addIcon(int resId) {
			addItem(new ResourceItem(this, resId));
		}

		/**
		 * Each item gets its own image_icon RemoteViews, which is appended under image_group; with
		 * no notification the item is dropped.
		 */
		private void addItem(RemoteViewItem item) {
			RemoteViews queryResult = getContentView();
			if (queryResult != null) {
				RemoteViews iconsView = new RemoteViews(
						context.getPackageName(), R.layout.image_icon);
				item.apply(iconsView);
				queryResult.addView(R.id.image_group, iconsView);
			}
		}

		/**
		 * Order matters: icons are cleared before applyContent adds new ones, and the outer
		 * bracket posts the notification once after all five steps instead of after each setter.
		 */
		public final void refresh() {
			beginUpdate();
			try {
				clearImages();
				updateContent();
				applyContent();
				setBackgroundNotice(HuDalvoLinService.isRunning());
				// force bypasses TextState's throttle so a redraw always shows the current
				// traffic.
				updateTraffic(true);
			} finally {
				endUpdate();
			}
		}

		protected abstract void updateContent();

		protected abstract boolean applyContent();

		protected abstract void updateTraffic(boolean force);

		public abstract void onNetChange();

		public abstract void onAirplaneModeChanged();

		public abstract void onTopTaskChange();

		public abstract void onAppCountChange();

		public abstract void updateNotice(int noticeId, String text);

		public abstract void addItem(ActionGroup data);

		public abstract void onClick(int noticeId);

		/**
		 * Deferred edit of one icon slot; apply receives the per-icon RemoteViews that addItem
		 * creates.
		 */
		abstract class RemoteViewItem {

			public abstract void apply(RemoteViews views);
		}
	}

	/**
	 * Adds a pending message text that, while non-empty, replaces the state's default status line
	 * and month area, plus throttled updates of today's traffic.
	 */
	private abstract class TextState extends NoticeState {

		/**
		 * Pending message from updateNotice; null or empty means the state shows its own default
		 * text.
		 */
		private String text;
		/**
		 * Traffic value at the last text update, not a clock time.
		 */
		private long updateTime;
		private long nextRefreshTime;

		@Override
		public String getText() {
			return this.text;
		}

		public TextState(String text) {
			super();
			this.text = text;
		}

		@Override
		public void updateTraffic(boolean force) {
			long flow = AppListController.getInstance().getTrafficToday();
			if (force || shouldUpdate(flow))
				updateTrafficText(flow);
		}

		@Override
		protected boolean applyContent() {
			// Returning false tells subclasses no message is pending, so they fill the month area
			// themselves.
			boolean applied = !TextUtils.isEmpty(text);
			if (applied) {
				setMonthText("点击查看详情");
			}
			return applied;
		}

		/**
		 * Example: updateTime 50000 and flow 55000 gives 5000, below 10240 and non-zero, so the
		 * update happens only once nextRefreshTime has passed; flow 61000 gives 11000 and updates
		 * at once; an unchanged flow never updates. A drop in flow gives a negative difference and
		 * falls under the time check.
		 */
		private boolean shouldUpdate(long flow) {
			boolean result = true;
			long interval = flow - updateTime;
			if (interval < 10240) {
				if (interval == 0) {
					result = false;
				} else {
					if (SystemClock.elapsedRealtime() < nextRefreshTime) {
						result = false;
					}
				}
			}
			return result;
		}

		@Override
		public void setVpnState(boolean isVpnOn) {
			setBackgroundNotice(isVpnOn);
		}

		private void updateTrafficText(long flow) {
			// Recording the value and the next allowed time before touching the views keeps the
			// throttle in step even when no view exists.
			updateTime = flow;
			final long REFRESH_PERIOD = 60000L;
			nextRefreshTime = SystemClock.elapsedRealtime() + REFRESH_PERIOD;
			RemoteViews views = getContentView();
			if (views != null) {
				beginUpdate();
				try {
					StringUtils.FlowString s = new StringUtils.FlowString(flow,
							2);
					views.setTextViewText(R.id.text_traffic, s.value);
					views.setTextViewText(R.id.text_traffic_unit, s.unit);
				} finally {
					endUpdate();
				}
			}
		}

		@Override
		public void updateNotice(int noticeId, String text) {
			// The separate notice with this id is removed in every case, even when the text is
			// unchanged and nothing else happens.
			cancelNotice(noticeId);
			if (StringUtils.compare(text, this.text) != 0) {
				showTickerNotice(text);
				this.text = text;
				// While a message is pending, tapping the status notification opens SpareTraffic
				// on top of MainActivity instead of AppStart.
				notification.contentIntent = createPendingIntent(
						MAIN_NOTICE_ID,
						createLaunchIntent(MAIN_NOTICE_ID,
								SpareTraffic.class));
				refresh();
			}
		}

		@Override
		public void onClick(int noticeId) {
			// Only a click on the status notification with a pending message clears it and
			// restores the default launch intent.
			if (noticeId == MAIN_NOTICE_ID && !TextUtils.isEmpty(text)) {
				text = null;
				notification.contentIntent = createContentIntent();
				refresh();
			}
		}
	}

	/**
	 * Adds the running-app icon row and the refresh timer; the timer starts in the constructor, so
	 * each instance must be released through onRelease when switched away.
	 */
	private abstract class DataState extends TextState {
		/**
		 * Group supplied by addItem for the next icon refresh only; showAppIcons clears it so
		 * later refreshes query AppListController again.
		 */
		private ActionGroup flowData;
		private RefreshHandler refresher;
		/**
		 * Elapsed-realtime of the last icon refresh; it starts at 0, so the first top-task change
		 * refreshes at once if the clock is already past one interval.
		 */
		private long refreshTime;
		private boolean pendingRefresh;

		protected DataState(String notice) {
			super(notice);
			this.refresher = new RefreshHandler(this);
			refresher.sendEmptyMessageDelayed(1, RefreshHandler.REFRESH_INTERVAL);
		}

		@Override
		public void onRelease() {
			if (refresher != null) {
				// Passing null removes every pending tick, which stops the handler loop.
				refresher.removeCallbacksAndMessages(null);
				refresher.clearRef();
				refresher = null;
			}
		}

		protected final void showAppIcons() {
			beginUpdate();
			try {
				if (flowData == null) {
					flowData = AppListController.INSTANCE.getRunningSummary();
				}
				Iterator<AccelApp> iterator = flowData.iterator();
				int count = 0;
				while (iterator.hasNext()) {
					// A null bitmap is skipped by addBitmap but still counts toward the limit of
					// three.
					addBitmap(BitMapUtils.toBitMap(iterator.next().getIcon()));
					if (++count >= 3) {
						break;
					}
				}
				// No icons means an empty month area; otherwise the first format slot is filled
				// only when more than three apps are in the group, and the second picks one of two
				// words depending on whether the service runs, the network is connected and the
				// group is complete.
				if (count == 0) {
					setMonthText("");
				} else {
					boolean canAccel = HuDalvoLinService.isRunning()
							&& NetManager.instance.isNetworkConnected();
					setMonthText(String.format("%s%s加速",
							flowData.size > 3 ? "等" : "",
							canAccel && flowData.complete ? "正在" : "可"));
				}
				flowData = null;
				refreshTime = SystemClock.elapsedRealtime();
				// A deferred top-task refresh is satisfied by this one, so the handler will not
				// repeat it.
				pendingRefresh = false;
			} finally {
				endUpdate();
			}
		}

		@Override
		public void addItem(ActionGroup data) {
			flowData = data;
			refresh();
		}

		@Override
		public void onAppCountChange() {
			refresh();
		}

		@Override
		public void onTopTaskChange() {
			// Refreshes at most once per interval; a change within the interval is left to
			// RefreshHandler.
			long elapsed = SystemClock.elapsedRealtime() - refreshTime;
			if (elapsed >= RefreshHandler.REFRESH_INTERVAL)
				refresh();
			else {
				pendingRefresh = true;
			}
		}
	}

	/**
	 * State used while the network is connected but the service is not running; the default text
	 * depends on whether the WiFi hotspot is on or enabling.
	 */
	private class WifiHotspotState extends DataState {
		public WifiHotspotState(String notice) {
			super(notice);
		}

		private boolean isWifiHotspot() {
			return NetManager.instance.isWifiAPEnabledOrEnabling();
		}

		@Override
		protected void updateContent() {
			String text = getText();
			if (TextUtils.isEmpty(text)) {
				text = isWifiHotspot() ? "加速服务已暂停" : "点击开启加速省流量";
			}
			setStateText(text);
		}

		@Override
		protected boolean applyContent() {
			// The return value is ignored after the base check: this state always claims the month
			// area, showing hotspot text or the icon row.
			if (!super.applyContent()) {
				if (isWifiHotspot()) {
					setMonthText("WiFi热点开启");
				} else {
					showAppIcons();
				}
			}
			return true;
		}

		@Override
		public void setVpnState(boolean isVpnOn) {
			if (isVpnOn) {
				// The current message text is carried into the new state so a pending message
				// survives the switch.
				switchState(new AcceleratingState(state.getText()));
			}
		}

		@Override
		public void onNetChange() {
			if (NetManager.instance.isNetworkConnected())
				refresh();
			else {
				switchState(new NoNetworkState(state.getText()));
			}
		}

		@Override
		public void onAirplaneModeChanged() {
		}
	}

	/**
	 * State used while the service runs on a connected network; the default text differs between
	 * WiFi or WAP and other connections.
	 */
	private class AcceleratingState extends DataState {
		public AcceleratingState(String notice) {
			super(notice);
		}

		@Override
		protected void updateContent() {
			// This bracket and the one in applyContent matter only when the method runs outside
			// refresh; inside refresh they only nest.
			beginUpdate();
			try {
				String text = getText();
				if (TextUtils.isEmpty(text)) {
					text = NetManager.instance.isWifi()
							|| NetManager.isWapCurrent(context) ? "正在为您加速"
							: "正在为您加速省流量";
				}
				setStateText(text);
			} finally {
				endUpdate();
			}
		}

		@Override
		protected boolean applyContent() {
			if (!super.applyContent()) {
				beginUpdate();
				try {
					// On WAP the month area shows a notice instead of app icons.
					if (NetManager.isWapCurrent(context)) {
						setMonthText("使用WAP时暂停省流量服务");
					} else
						showAppIcons();
				} finally {
					endUpdate();
				}
			}
			return true;
		}

		@Override
		public void setVpnState(boolean isVpnOn) {
			if (!isVpnOn) {
				switchState(new WifiHotspotState(state.getText()));
			}
		}

		@Override
		public void onNetChange() {
			if (NetManager.instance.isNetworkConnected())
				refresh();
			else {
				switchState(new NoNetworkState(state.getText()));
			}
		}

		@Override
		public void onAirplaneModeChanged() {
		}
	}

	/**
	 * State used while disconnected; it ignores app and top-task events and has no refresh timer
	 * because it is not a DataState.
	 */
	private class NoNetworkState extends TextState {
		public NoNetworkState(String notice) {
			super(notice);
		}

		@Override
		protected void updateContent() {
			String text = getText();
			if (TextUtils.isEmpty(text)) {
				text = "网络连接已断开";
			}
			setStateText(text);
		}

		@Override
		protected boolean applyContent() {
			if (!super.applyContent()) {
				// The icon reflects airplane mode, which is why onAirplaneModeChanged redraws in
				// this state only.
				boolean flightMode = (AirplaneMode.getState(context) == OnOffState.On);
				addIcon(flightMode ? R.drawable.icon_fly : R.drawable.icon_dis);
				setMonthText("");
			}
			return true;
		}

		@Override
		public void onNetChange() {
			// Nothing happens while still disconnected; on reconnect the next state is chosen by
			// whether the service is running.
			if (NetManager.instance.isNetworkConnected())
				if (HuDalvoLinService.isRunning())
					switchState(new AcceleratingState(state.getText()));
				else
					switchState(new WifiHotspotState(state.getText()));
		}

		@Override
		public void onAirplaneModeChanged() {
			refresh();
		}

		@Override
		public void onAppCountChange() {
		}

		@Override
		public void onTopTaskChange() {
		}

		@Override
		public void addItem(ActionGroup data) {
		}
	}

	/**
	 * Starts idle, so no status notification exists until refreshState or an event switches state.
	 */
	private NoticeState state = new IdleState();

	private FlowNoticeManager() {
		this.context = AppContext.getInstance().getContext();
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Registration happens once, when the singleton is built; every bus event then reaches
		// update.
		EventBus.addObserver(this);
	}

	public void init() {
	}

	public void refreshState() {
		// Only acts while no status notification exists, so later calls do not reset a state that
		// is already showing.
		if (notification == null) {
			if (!NetManager.instance.isNetworkConnected())
				switchState(new NoNetworkState(state.getText()));
			else {
				if (HuDalvoLinService.isRunning())
					switchState(new AcceleratingState(state.getText()));
				else {
					switchState(new WifiHotspotState(state.getText()));
				}
			}
		}
	}

	public void updateData(ActionGroup data) {
		state.addItem(data);
	}

	public void reset() {
		switchState(new IdleState());
	}

	public void onClick(int noticeId) {
		state.onClick(noticeId);
	}

	@Override
	public void update(Observable subject, Object event) {
		// Other observables are ignored; from the bus, event must be an EventBus.EventType or the
		// cast fails.
		if (!EventBus.isBus(subject))
			return;
		switch ((EventBus.EventType) event) {
		case VpnConnected:
			state.setVpnState(true);
			break;
		case VpnDisconnected:
			state.setVpnState(false);
			break;
		case NetChange:
			state.onNetChange();
			break;
		case APStateChange:
			state.refresh();
			break;
		case AirplaneModeChanged:
			state.onAirplaneModeChanged();
			break;
		// Not forced, so traffic text changes only when TextState's throttle allows it.
		case TrafficChange:
			state.updateTraffic(false);
			break;
		case AppCountChange:
			state.onAppCountChange();
			break;
		case TopTaskChange:
			state.onTopTaskChange();
			break;
		default:
			break;
		}
	}

	private void switchState(NoticeState newState) {
		// The identity check only skips reinstalling the same instance; every call here passes a
		// fresh one.
		if (state != newState) {
			if (state != null) {
				// Releasing first stops the old DataState timer before the new state starts its
				// own.
				state.onRelease();
			}
			state = newState;
			// Builds the notification if absent and redraws it for the new state; for IdleState it
			// removes it instead.
			state.initNotification();
		}
	}

	private static Intent createLaunchIntent(int noticeId, Class<?> actvity) {
		final Intent intent = new Intent(android.content.Intent.ACTION_MAIN);
		intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A null activity falls back to AppStart; CLEAR_TOP reuses an existing instance of the
		// target in the task.
		intent.setClass(INSTANCE.context, actvity == null ? AppStart.class
				: actvity);
		intent.putExtra("fromNotice", true);
		intent.putExtra(("notice_id"), noticeId);
		return intent;
	}

	private static PendingIntent createPendingIntent(int noticeId, Intent intent) {
		intent.putExtra(("notice_id"), noticeId);
		// Two-intent stack: MainActivity is restarted as the task root and the target activity
		// opens above it, so back returns to MainActivity.
		Intent[] list = {
				Intent.makeRestartActivityTask(new ComponentName(
						INSTANCE.context, MainActivity.class)), intent };
		// The notice id is the request code, so each id keeps its own PendingIntent and
		// FLAG_UPDATE_CURRENT refreshes its extras.
		PendingIntent ret = PendingIntent.getActivities(INSTANCE.context,
				noticeId, list, PendingIntent.FLAG_UPDATE_CURRENT);
		return ret;
	}

	private static Notification.Builder createBuilder(String title,
			String msgText, int largeIcon, int smallIcon) {
		Context context = INSTANCE.context;
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
				largeIcon);

		Notification.Builder b = new Notification.Builder(context);
		b.setLargeIcon(bm).setSmallIcon(smallIcon);
		b.setContentTitle(title).setTicker(msgText).setContentText(msgText);

		return b;
	}

	private static Notification.Builder createNoticeBuilder(String title,
			String msgText) {
		return createBuilder(title, msgText, R.drawable.main_notify_logo,
				R.drawable.notify_icon_normal);
	}

	public static void showTickerNotice(String text) {
		Context context = INSTANCE.context;
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.main_notify_logo);
		Notification.Builder b = new Notification.Builder(context);
		b.setLargeIcon(bm)
				.setSmallIcon(R.drawable.notify_icon_normal)
				.setContentTitle(
						context.getResources().getString(R.string.app_name))
				.setTicker(text).setContentText(text);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		b.setAutoCancel(true);
		b.setTicker(text);
		// Posted under id 0 and cancelled right after, so the text shows as a ticker and leaves no
		// lasting entry.
		nm.notify(0, b.getNotification());
		nm.cancel(0);
	}

	private static void cancelNotice(int noticeId) {
		INSTANCE.notificationManager.cancel(noticeId);
	}

	public static void cancelAll(boolean stop) {
		for (int i = 1; i <= NOTICE_CLEAR_LIMIT; i++)
			INSTANCE.notificationManager.cancel(i);
		if (stop) {
			INSTANCE.reset();
		}
	}

	public static void showNotice(int noticeId, Notification.Builder b) {
		Notification notice = b.getNotification();
		// Replaces the builder's flags with auto-cancel, so the notice disappears once tapped.
		notice.flags = Notification.FLAG_AUTO_CANCEL;
		INSTANCE.notificationManager.notify(noticeId, notice);
	}

	public static void showTitledNotice(String title, String msgText,
			int noticeId) {
		Notification.Builder b = createNoticeBuilder(title, msgText);
		showNotice(noticeId, b);
	}

	public static void showOverQuotaNotice(int quota) {
		// The result depends on the state: IdleState posts a standalone notice under
		// FLOW_OVER_NOTICE_ID, the other states put the text into the status notification.
		INSTANCE.state.updateNotice(FLOW_OVER_NOTICE_ID,
				String.format("本月省流量已超%dM", quota));
	}

	public static void showVpnNotice(int noticeId, String title,
			String msgText) {
		Notification.Builder b = createNoticeBuilder(title, msgText);
		Intent intent = createLaunchIntent(noticeId, MainActivity.class);
		// Extra read by the launched MainActivity; it is the only thing that sets this notice
		// apart from the others.
		intent.putExtra("open_vpn", true);
		PendingIntent pendingIntent = createPendingIntent(noticeId, intent);
		b.setContentIntent(pendingIntent);
		showNotice(noticeId, b);
	}

	public static void showFeedbackNotice() {
		// The same action and value are recorded for every notice type in this class.
		UserActionManager.INSTANCE.recordValue(29, 3);
		final Context context = INSTANCE.context;
		final String title = context.getResources()
				.getString(R.string.app_name);
		final String msgText = "有新反馈回复,请点击查看";
		Notification.Builder b = createNoticeBuilder(title, msgText);
		final int noticeId = FEEDBACK_NOTICE_ID;
		final Intent intent = createLaunchIntent(noticeId, Feedback.class);
		final PendingIntent pi = createPendingIntent(noticeId, intent);
		b.setContentIntent(pi);
		showNotice(noticeId, b);
	}

	public static void showRecommendNotice() {
		UserActionManager.INSTANCE.recordValue(29, 3);
		final String title = "极速手游加速器";
		final String msgText = "手游加速必备神器，赶紧试试吧！";
		Notification.Builder b = createNoticeBuilder(title, msgText);
		final int noticeId = PROMO_NOTICE_ID;
		final Intent intent = createLaunchIntent(noticeId,
				RecommendedActivity.class);
		final PendingIntent pi = createPendingIntent(noticeId, intent);
		b.setContentIntent(pi);
		showNotice(noticeId, b);
	}

	public static void showMobaNotice() {
		UserActionManager.INSTANCE.recordValue(29, 3);
		final String title = "2015最受期待的竞技MOBA手游强势来袭";
		final String msgText = "手游与网络加速更配哟，快来超神吧>>";
		Notification.Builder b = createNoticeBuilder(title, msgText);
		// Shares its id with showRecommendNotice, so each of these replaces the other's notice and
		// PendingIntent.
		final int noticeId = PROMO_NOTICE_ID;
		final Intent intent = createLaunchIntent(noticeId,
				RecommendedActivity.class);
		final PendingIntent pi = createPendingIntent(noticeId, intent);
		b.setContentIntent(pi);
		showNotice(noticeId, b);
	}
}
