/*
 * Keeps the app's user and state settings in one eagerly created singleton, mirroring values
 * stored in the SharedPreferences that SharedPrefsUtils returns for AppContext. load() copies
 * stored values into fields, except for three boxed fields (firstSendVpnRevoke, useDate,
 * dayNotifyServiceOff), which are read lazily on their first get. Most setters update the field
 * and write the same key back at once, so memory and storage stay in step. A few values are kept
 * in memory only and start from their initializers in each process. Getters for loaded values
 * return those initializers until load() has run, so load() has to come first.
 */
package com.dalvolin.husubao.data;

import android.content.SharedPreferences;

import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.utils.SharedPrefsUtils;

import java.util.Calendar;

@SuppressWarnings("UnusedDeclaration")
public class AppSettings
{

	/**
	 * These share the values 1 and 2 with MODE_FIRST and MODE_SECOND, so an int alone does not
	 * tell which set it came from.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;

	/**
	 * Speed mode values run from 1 to 5. speedMode starts at MODE_FOURTH (4) and is held in memory
	 * only.
	 */
	public static final int MODE_FIRST = 1;
	public static final int MODE_SECOND = 2;
	public static final int MODE_THIRD = 3;
	public static final int MODE_FOURTH = 4;
	public static final int MODE_FIFTH = 5;

	/**
	 * Built when the class initializes. The private constructor is empty and touches no storage,
	 * so every field holds its initializer until load() runs.
	 */
	private static AppSettings instance = new AppSettings();

	/**
	 * The field starts at 0, which isCompressEnabled reads as off, but load() defaults a missing
	 * key to 1. The same gap between initializer and load default exists for firstEnterMain,
	 * firstMobileNetStart, floatGameNeedRemind and unRemind, which are false here and true after
	 * load.
	 */
	private int compressLevel;
	private boolean promptBoot = true;
	private boolean stayNoticeBar = true;
	private boolean handlerError = true;
	private boolean initialize = true;
	private boolean firstEnterMain;
	private boolean boot = true;
	private boolean openTestServer;
	/**
	 * Both counters grow by one per increment call and are persisted after each step. Nothing in
	 * this class lowers them.
	 */
	private int cancelVpnConfirmCount = 0;
	private int disconnectVpnDialogCount = 0;
	private boolean firstStartWifi = true;
	private boolean firstMobileNetStart;
	private int lastPromptDay;
	private boolean showFloatWindow = true;
	private boolean onlyDesktopShowFloatWindow = true;
	/**
	 * Null until the first getUseDate or setUseDate call. Null means the stored value has not been
	 * read yet, not that none exists.
	 */
	private Integer useDate;
	private boolean lockScreenFlow = true;
	private boolean floatGameNeedRemind;
	private boolean showFloatWindowGame = true;
	/**
	 * Same lazy, null-until-read scheme as useDate, under the key day_notify_srv_off.
	 */
	private Integer dayNotifyServiceOff;

	/**
	 * 是否弹提示
	 * */
	private boolean unRemind;
	/**
	 * Memory only and never loaded, so it is false again in each new process.
	 */
	private boolean dialogFlag = false;

	private boolean firstLaunchSuperMode = true;

	private boolean backBlockPrompt = true;

	private boolean recommendGamemasterDialog = false;
	/**
	 * Loaded with default 0, so 0 means no time has been stored.
	 */
	private long dialogRecommendGamemasterMillis = 0;
	private boolean notifyRecommendGamemaster = false;

	/**
	 * One-way: only markVpnConnected changes it, and only from false to true.
	 */
	private boolean vpnConnected;

	/**
	 * Loaded with default 0, so 0 means no activation time has been stored.
	 */
	private long activateTime;

	private boolean actionRecommendedRead;
	private static final String ACTIVATE_TIME_KEY = "activate_time";
	private boolean notificationTransferUser;
	private static final String NOTIFICATION_TRANSFER_USER_KEY = "notification_transefer_user";

	/**
	 * M3推荐活动通知
	 * */
	private boolean sendNoticeRecommendedM3 = false;
	private static final String SEND_NOTICE_RECOMMENDED_M3_KEY = "send_notice_recommended_m3";

	private boolean recommendedM3Read = false;
	private static final String RECOMMENDED_M3_READ_KEY = "recommended_m3_read";

	/**
	 * Memory only; it starts false in each process.
	 */
	private boolean inactiveFlag;

	private int speedMode = MODE_FOURTH;

	/**
	 * 超变模式
	 * */
	private boolean ultraModeFlag = true;

	/**
	 * 自动连接模式
	 * */
	private boolean autoConnectFlag;

	/**
	 * 通知开关
	 * */
	private boolean notifyFlag;

	/**
	 * Null means no id has been set. It is memory only, so it is null again after each process
	 * start.
	 */
	private Integer recommendId = null;
	/**
	 * Null means the stored flag has not been read yet; isFirstSendVpnRevoke fills it on first
	 * use.
	 */
	private Boolean firstSendVpnRevoke;

	private AppSettings()
	{
	}

	public static AppSettings getInstance()
	{
		return instance;
	}

	public void reset()
	{
	}

	public void load()
	{
		AppContext context = AppContext.getInstance();
		SharedPreferences prefs = SharedPrefsUtils.getSharedPreferences(context);
		loadPreferences(prefs);
	}

	/**
	 * The key strings here must stay exactly equal to the ones the setters write, including
	 * spellings such as only_deskstop_show_floatwindow and diaog_recommend_gamemaster. Changing
	 * one side alone would make stored choices read back as defaults. speedMode, ultraModeFlag,
	 * autoConnectFlag, notifyFlag and the lazily read fields are not read here.
	 */
	private void loadPreferences(SharedPreferences prefs)
	{
		promptBoot = prefs.getBoolean("prompt_boot", true);
		stayNoticeBar = prefs.getBoolean("stay_notice_bar", true);
		handlerError = prefs.getBoolean("handler_error", true);
		compressLevel = prefs.getInt("compress_level", 1);
		firstEnterMain = prefs.getBoolean("first_enter_main", true);
		initialize = prefs.getBoolean("initialize", true);
		boot = prefs.getBoolean("boot", true);
		openTestServer = prefs.getBoolean("open_test_server", false);
		cancelVpnConfirmCount = prefs.getInt("cancel_vpn_confirm_count", 0);
		disconnectVpnDialogCount = prefs.getInt("disconnect_vpn_dialog_count",
				0);
		firstStartWifi = prefs.getBoolean("first_start_wifi", true);
		firstMobileNetStart = prefs.getBoolean("first_mobilenet_start", true);
		lastPromptDay = prefs.getInt("last_promptday_netrepair", 0);
		showFloatWindow = prefs.getBoolean("show_float_window", true);
		onlyDesktopShowFloatWindow = prefs.getBoolean(
				"only_deskstop_show_floatwindow", true);
		lockScreenFlow = prefs.getBoolean("lock_screen_flow", true);
		unRemind = prefs.getBoolean("un_remind", true);
		firstLaunchSuperMode = prefs.getBoolean("first_launch_super_mode", true);
		backBlockPrompt = prefs.getBoolean("back_block_prompt", true);
		floatGameNeedRemind = prefs.getBoolean("floatwindow_game_needremind", true);
		showFloatWindowGame = prefs.getBoolean("show_float_window_game", true);

		recommendGamemasterDialog = prefs.getBoolean("diaog_recommend_gamemaster", false);
		dialogRecommendGamemasterMillis = prefs.getLong("dialog_recommend_gamemaster_millis", 0);
		notifyRecommendGamemaster = prefs.getBoolean("notify_recommend_gamemaster", false);

		vpnConnected = prefs.getBoolean("vpn_connected", false);
		activateTime = prefs.getLong(ACTIVATE_TIME_KEY, 0);

		actionRecommendedRead = prefs.getBoolean("action_recommended_read", false);
		notificationTransferUser = prefs.getBoolean(NOTIFICATION_TRANSFER_USER_KEY, false);

		sendNoticeRecommendedM3 = prefs.getBoolean(SEND_NOTICE_RECOMMENDED_M3_KEY, false);
		recommendedM3Read = prefs.getBoolean(RECOMMENDED_M3_READ_KEY, false);
	}

	public void setCompressLevel(int level) {
		compressLevel = level;
		SharedPrefsUtils.set(AppContext.getInstance(), "compress_level", level);
	}

	public int getCompressLevel() {
		return compressLevel;
	}

	public int getCancelVpnConfirmCount()
	{
		return cancelVpnConfirmCount;
	}

	/**
	 * Reads storage directly rather than the field, so it returns true only once a value has been
	 * stored under show_float_window, for example by setShowFloatWindow. This lets callers tell an
	 * explicit choice from the default true.
	 */
	public boolean hasFloatWindowSetting()
	{
		AppContext context = AppContext.getInstance();
		SharedPreferences prefs = SharedPrefsUtils.getSharedPreferences(context);
		return prefs.contains("show_float_window");
	}

	/**
	 * Like hasFloatWindowSetting, this checks storage for a key, here show_float_window_desktop,
	 * rather than reading any field.
	 */
	public boolean hasFloatWindowDesktopSetting()
	{
		AppContext context = AppContext.getInstance();
		SharedPreferences prefs = SharedPrefsUtils.getSharedPreferences(context);
		return prefs.contains("show_float_window_desktop");
	}

	public boolean isFirstStartWifi()
	{
		return firstStartWifi;
	}

	public boolean isFirstLaunchSuperMode()
	{
		return firstLaunchSuperMode;
	}

	public boolean isFirstMobileNetStart()
	{
		return firstMobileNetStart;
	}

	public void setFirstMobileNetStart(boolean firstMobileNetStart)
	{
		this.firstMobileNetStart = firstMobileNetStart;
		SharedPrefsUtils.set(AppContext.getInstance(), "first_mobilenet_start", firstMobileNetStart);
	}

	public void setFirstStartWifi(boolean firstStartWifi) {
		this.firstStartWifi = firstStartWifi;
		SharedPrefsUtils.set(AppContext.getInstance(), "first_start_wifi", firstStartWifi);
	}

	public void setFirstLaunchSuperMode(boolean firstLaunchSuperMode)
	{
		this.firstLaunchSuperMode = firstLaunchSuperMode;
		SharedPrefsUtils.set(AppContext.getInstance(), "first_launch_super_mode", firstLaunchSuperMode);
	}

	public void incrementCancelVpnConfirmCount()
	{
		// With a stored count of 2, the call leaves 3 both in the field and in storage.
		this.cancelVpnConfirmCount++;
		SharedPrefsUtils.set(AppContext.getInstance(), "cancel_vpn_confirm_count", this.cancelVpnConfirmCount);
	}

	public int getDisconnectVpnDialogCount()
	{
		return this.disconnectVpnDialogCount;
	}

	public void incrementDisconnectVpnDialogCount()
	{
		this.disconnectVpnDialogCount++;
		SharedPrefsUtils.set(AppContext.getInstance(), "disconnect_vpn_dialog_count", this.disconnectVpnDialogCount);
	}

	public boolean isUltraMode()
	{
		return ultraModeFlag;
	}

	public void setUltraMode(boolean ultraModeFlag)
	{
		// Not persisted: after a restart, isUltraMode returns true again from the initializer.
		this.ultraModeFlag = ultraModeFlag;
	}

	public boolean isPromptBoot() {
		return promptBoot;
	}

	public boolean isBoot()
	{
		return boot;
	}

	public boolean isStayNoticeBar() {
		return stayNoticeBar;
	}

	public boolean isHandlerError() {
		return handlerError;
	}

	public boolean isNotifyFlag()
	{
		return notifyFlag;
	}

	public int getSpeedMode()
	{
		return speedMode;
	}

	public boolean isInitialize() {
		return initialize;
	}

	public boolean isAutoConnect()
	{
		return autoConnectFlag;
	}

	public boolean isFirstEnterMain()
	{
		return firstEnterMain;
	}

	public boolean isBackBlockPrompt()
	{
		return backBlockPrompt;
	}

	public void setAutoConnect(boolean autoConnectFlag)
	{
		// Memory only; autoConnectFlag is false again after each process start.
		this.autoConnectFlag = autoConnectFlag;
	}

	public void setBoot(boolean boot) {
		this.boot = boot;
		SharedPrefsUtils.set(AppContext.getInstance(), "boot", boot);
	}

	public void setPromptBoot(boolean promptBoot) {
		this.promptBoot = promptBoot;
		SharedPrefsUtils.set(AppContext.getInstance(), "prompt_boot", promptBoot);
	}

	public void setStayNoticeBar(boolean stayNoticeBar) {
		this.stayNoticeBar = stayNoticeBar;
		SharedPrefsUtils.set(AppContext.getInstance(), "stay_notice_bar", stayNoticeBar);
	}

	public void setHandlerError(boolean handlerError) {
		this.handlerError = handlerError;
		SharedPrefsUtils.set(AppContext.getInstance(), "handler_error", handlerError);
	}

	public boolean isOpenTestServer() {
		return openTestServer;
	}

	public void setOpenTestServer(boolean openTestServer) {
		this.openTestServer = openTestServer;
		SharedPrefsUtils.set(AppContext.getInstance(), "open_test_server", this.openTestServer);
	}

	public void setFirstEnterMain(boolean firstEnterMain) {
		this.firstEnterMain = firstEnterMain;
		SharedPrefsUtils.set(AppContext.getInstance(), "first_enter_main", firstEnterMain);
	}

	public void setInitialize(boolean initialize) {
		this.initialize = initialize;
		SharedPrefsUtils.set(AppContext.getInstance(), "initialize", initialize);
	}

	public void setNotifyFlag(boolean hasRootFlag)
	{
		// Memory only; notifyFlag is false again after a restart.
		this.notifyFlag = hasRootFlag;
	}

	public void setSpeedMode(int speedMode)
	{
		// Memory only and unchecked, so any int is accepted, although MODE_FIRST to MODE_FIFTH
		// span 1 to 5.
		this.speedMode = speedMode;
	}

	public boolean isShowFloatWindow()
	{
		return showFloatWindow;
	}

	public void setShowFloatWindow(boolean showFloatWindow)
	{
		this.showFloatWindow = showFloatWindow;
		SharedPrefsUtils.set(AppContext.getInstance(), "show_float_window", showFloatWindow);
	}

	public boolean isShowFloatWindowGame() {
		return showFloatWindowGame;
	}

	public void setShowFloatWindowGame(boolean showFloatWindowGame) {
		this.showFloatWindowGame = showFloatWindowGame;
		SharedPrefsUtils.set(AppContext.getInstance(), "show_float_window_game", this.showFloatWindowGame);
	}

	public int getLastPromptDay()
	{
		return lastPromptDay;
	}

	public void setLastPromptDay(int lastPromptDay)
	{
		// Writes only on change. Calling twice with the same day does one write, and a call with 0
		// right after load found a stored 0 does none.
		if (this.lastPromptDay != lastPromptDay)
		{
			this.lastPromptDay = lastPromptDay;
			SharedPrefsUtils.set(AppContext.getInstance(),
					"last_promptday_netrepair", lastPromptDay);
		}
	}

	public boolean isFirstSendVpnRevoke()
	{
		// The first call reads is_first_send_vpn_revoke, default true, and caches it, so later
		// calls skip storage.
		if (this.firstSendVpnRevoke == null) {
			this.firstSendVpnRevoke = SharedPrefsUtils.getSharedPreferences(AppContext.getInstance())
					.getBoolean("is_first_send_vpn_revoke", true);
		}
		return this.firstSendVpnRevoke;
	}

	public void setFirstSendVpnRevoke(boolean firstSendVpnRevoke)
	{
		// Setting also fills the cache, so a later isFirstSendVpnRevoke returns this value without
		// reading storage.
		this.firstSendVpnRevoke = firstSendVpnRevoke;
		SharedPrefsUtils.set(AppContext.getInstance(), "is_first_send_vpn_revoke", firstSendVpnRevoke);
	}

	public int getUseDate() {
		// The first call reads use_date, default 0, and caches the boxed result.
		if (this.useDate == null) {
			useDate = SharedPrefsUtils.getSharedPreferences(AppContext.getInstance())
					.getInt("use_date", 0);
		}
		return this.useDate;
	}

	public void setUseDate(int useDate) {
		// The null check comes first because comparing a null Integer with an int unboxes it and
		// would throw. When nothing is cached yet, the value is always written, even if storage
		// already holds it.
		if (this.useDate == null || this.useDate != useDate) {
			this.useDate = useDate;
			SharedPrefsUtils.set(AppContext.getInstance(), "use_date", this.useDate);
		}
	}

	public int getDayNotifyServiceOff() {
		if (this.dayNotifyServiceOff == null) {
			// Same lazy pattern as getUseDate, but through SharedPrefsUtils.getInt with default 0.
			dayNotifyServiceOff = SharedPrefsUtils.getInt(AppContext.getInstance(), DAY_NOTIFY_SERVICE_OFF_KEY, 0);
		}
		return this.dayNotifyServiceOff;
	}

	public void setDayNotifyServiceOff(int day) {
		// Same null-first order as setUseDate, for the same unboxing reason.
		if (this.dayNotifyServiceOff == null || this.dayNotifyServiceOff != day) {
			this.dayNotifyServiceOff = day;
			SharedPrefsUtils.set(AppContext.getInstance(), DAY_NOTIFY_SERVICE_OFF_KEY, this.dayNotifyServiceOff);
		}
	}

	public boolean isLockScreenFlow() {
		return lockScreenFlow;
	}

	public void setLockScreenFlow(boolean lockScreenFlow) {
		this.lockScreenFlow = lockScreenFlow;
		SharedPrefsUtils.set(AppContext.getInstance(), "lock_screen_flow", lockScreenFlow);
	}

	public boolean isCompressEnabled() {
		// Any nonzero level counts as on, for example the load default 1. Only 0 turns it off.
		return compressLevel != 0;
	}

	public boolean isUnRemind() {
		return unRemind;
	}

	public void setUnRemind(boolean unRemind) {
		this.unRemind = unRemind;
		SharedPrefsUtils.set(AppContext.getInstance(), "un_remind", unRemind);
	}

	public void setBackBlockPrompt(boolean backBlockPrompt) {
		this.backBlockPrompt = backBlockPrompt;
		SharedPrefsUtils.set(AppContext.getInstance(), "back_block_prompt", backBlockPrompt);
	}

	public boolean isFloatGameNeedRemind() {
		return floatGameNeedRemind;
	}

	public void setFloatGameNeedRemind(boolean floatGameNeedRemind) {
		this.floatGameNeedRemind = floatGameNeedRemind;
		SharedPrefsUtils.set(AppContext.getInstance(), "floatwindow_game_needremind", floatGameNeedRemind);
	}

	public Integer getRecommendId() {
		return recommendId;
	}

	public void setRecommendId(Integer recommendId) {
		this.recommendId = recommendId;
	}

	public void setDialogFlag(boolean flag) {
		this.dialogFlag = flag;
	}

	public boolean isDialogFlag()
	{
		return dialogFlag;
	}

	public boolean isInactiveFlag() {
		return inactiveFlag;
	}

	public void setInactiveFlag(boolean inactiveFlag) {
		this.inactiveFlag = inactiveFlag;
	}

	static final String DAY_NOTIFY_SERVICE_OFF_KEY = "day_notify_srv_off";
	public static final String INIT_VERSION_KEY = "init_1.1.1";
	public static final String HAS_GUIDE_KEY = "hasGuide";

	public boolean isOnlyDesktopShowFloatWindow() {
		return onlyDesktopShowFloatWindow;
	}

	public void setOnlyDesktopShowFloatWindow(boolean onlyDesktopShowFloatWindow) {
		this.onlyDesktopShowFloatWindow = onlyDesktopShowFloatWindow;
		SharedPrefsUtils.set(AppContext.getInstance(), "only_deskstop_show_floatwindow", this.onlyDesktopShowFloatWindow);
	}

	public boolean isRecommendGamemasterDialog() {
		return recommendGamemasterDialog;
	}

	public void setRecommendGamemasterDialog(boolean recommendGamemasterDialog) {
		this.recommendGamemasterDialog = recommendGamemasterDialog;
		SharedPrefsUtils.set(AppContext.getInstance(), "diaog_recommend_gamemaster", this.recommendGamemasterDialog);
	}

	public long getDialogRecommendGamemasterMillis() {
		return dialogRecommendGamemasterMillis;
	}

	public void setDialogRecommendGamemasterMillis(long dialogRecommendGamemasterMillis) {
		this.dialogRecommendGamemasterMillis = dialogRecommendGamemasterMillis;
		SharedPrefsUtils.set(AppContext.getInstance(), "dialog_recommend_gamemaster_millis",
				this.dialogRecommendGamemasterMillis);
	}

	public boolean isNotifyRecommendGamemaster() {
		return notifyRecommendGamemaster;
	}

	public void setNotifyRecommendGamemaster(boolean notifyRecommendGamemaster) {
		this.notifyRecommendGamemaster = notifyRecommendGamemaster;
		SharedPrefsUtils.set(AppContext.getInstance(), "notify_recommend_gamemaster", this.notifyRecommendGamemaster);
	}

	public void markVpnConnected() {
		// Latch: it writes only on the first change from false to true, and no method here sets it
		// back to false.
		if (!this.vpnConnected) {
			this.vpnConnected = true;
			SharedPrefsUtils.set(AppContext.getInstance(), "vpn_connected", this.vpnConnected);
		}
	}

	public boolean isVpnConnected()
	{
		return this.vpnConnected;
	}

	public long getActivateTime() {
		return activateTime;
	}

	public void setActivateTime(long activateTime) {
		this.activateTime = activateTime;
		SharedPrefsUtils.set(AppContext.getInstance(), ACTIVATE_TIME_KEY, this.activateTime);
	}

	public boolean isActionRecommendedRead() {
		return this.actionRecommendedRead;
	}

	public void markActionRecommendedRead()
	{
		// Same latch as markVpnConnected, applied to action_recommended_read.
		if (!this.actionRecommendedRead) {
			this.actionRecommendedRead = true;
			SharedPrefsUtils.set(AppContext.getInstance(), "action_recommended_read",
					this.actionRecommendedRead);
		}
	}

	public boolean isNotificationTransferUser() {
		return this.notificationTransferUser;
	}

	public void setNotificationTransferUser(boolean notificationTransferUser) {
		this.notificationTransferUser = notificationTransferUser;
		SharedPrefsUtils.set(AppContext.getInstance(), NOTIFICATION_TRANSFER_USER_KEY,
				this.notificationTransferUser);
	}

	/**
	 * 当前时间是否早于2015年12月9日0点
	 * */
	public static boolean isBeforeDeadline() {
		// Starts from the current calendar and overwrites year, month, day, hour, minute and
		// second. Because it uses the default time zone, the cutoff instant depends on the
		// device's zone setting.
		Calendar deadline = Calendar.getInstance();
		deadline.set(Calendar.YEAR, 2015);
		deadline.set(Calendar.MONTH, Calendar.DECEMBER);
		deadline.set(Calendar.DAY_OF_MONTH, 9);
		deadline.set(Calendar.HOUR_OF_DAY, 0);
		deadline.set(Calendar.MINUTE, 0);
		deadline.set(Calendar.SECOND, 0);
		Calendar now = Calendar.getInstance();
		return (now.getTimeInMillis() < deadline.getTimeInMillis());
	}

	public boolean isSendNoticeRecommendedM3() {
		return this.sendNoticeRecommendedM3;
	}

	public void markSendNoticeRecommendedM3() {
		// Unlike the latches above, this writes to storage on every call, even when the flag is
		// already true.
		this.sendNoticeRecommendedM3 = true;
		SharedPrefsUtils.set(AppContext.getInstance(), SEND_NOTICE_RECOMMENDED_M3_KEY,
				this.sendNoticeRecommendedM3);
	}

	public boolean isRecommendedM3Read() {
		return this.recommendedM3Read;
	}

	public void markRecommendedM3Read() {
		// This also writes on every call, with no check for an earlier true.
		this.recommendedM3Read = true;
		SharedPrefsUtils.set(AppContext.getInstance(), RECOMMENDED_M3_READ_KEY,
				this.recommendedM3Read);
	}

}
