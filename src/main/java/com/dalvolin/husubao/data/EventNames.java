/*
 * Collects the string names and values passed to analytics calls; for example,
 * InformationData.reportEvent sends messageIdRead with qaValue, monthReport or monthSpared. As
 * interface fields, all of them are implicitly public static final constants, readable from any
 * class through the interface name. The string, not the Java name, is what gets sent, so renaming
 * a constant changes nothing reported while editing its text does.
 */
package com.dalvolin.husubao.data;

@SuppressWarnings("UnusedDeclaration")
public interface EventNames
{

	/**
	 * Keep the exact casing, scroll_QA with capitals, because the text itself is what is sent.
	 */
	String scrollQa = "scroll_QA";
	String scrollSpeedup = "scroll_speedup";
	String scrollDatasave = "scroll_datasave";
	String activityMainService = "activity_main_service";
	String activityMainDataCurrent = "activity_main_data_current";
	String activitySpeedup = "activity_speedup";
	String activitySpeedupNew = "activity_speedup_new";
	String activityMainServiceNotification = "activity_main_service_notification";
	String activityGuidePage = "activity_guide_page";
	String activityGuideStart = "activity_guide_start";
	String activityDatasave = "activity_datasave";
	String activityDatasaveSum = "activity_datasave_sum";
	/**
	 * 游戏加速结束加速对话框
	 */
	String dialogOffGamespeedup = "dialog_off_gamespeedup";
	String clickVpnstartMain = "click_vpnstart_main";
	String clickExit = "click_exit";
	/**
	 * 首页
	 */
	String mainHomeDialog = "mainHomeDialog";
	String mainHomeClick = "mainHomeClick";
	/**
	 * Same text as activitySpeedup, so events sent through either constant cannot be told apart.
	 */
	String activitySpeedupTab = "activity_speedup";
	String activitySetting = "activity_setting";
	String clickReturnDatasave = "click_return_datasave";
	String clickReturnSpeedup = "click_return_speedup";
	String clickReturnSetting = "click_return_setting";
	String clickDatasavelist = "click_datasavelist";
	String switchAutostart = "switch_autostart";
	String dialogUltraMode = "dialog_ultra_mode";
	String switchGamespeedup = "switch_gamespeedup";
	String switchCompression = "switch_compression";

	String switchVpnservice = "switch_vpnservice";
	String switchNotification = "switch_notification";
	String clickSettingIntroduction = "click_setting_introduction";
	String clickSettingQa = "click_setting_qa";
	/**
	 * 设置页面关于
	 */
	String clickSettingVersion = "click_setting_version";

    String clickSettingExit = "click_setting_exit";
    String clickVpnstartServiceoff = "click_vpnstart_serviceoff";

	String clickVpnstartServiceon = "click_vpnstart_serviceon";
	String serviceOn = "serviceOn";
	String serviceOff = "serviceOff";

	/**
	 * 退出app对话框
	 */
	String dialogExit = "dialog_exit";
	String dialogSystemExit = "dialog_system_exit";
	String authenticationMainactivity = "authentication_mainactivity";

	/**
	 * Same text as qaValue further down.
	 */
	String qaEvent = "QA";
	String networkRecoverResult = "network_recover_result";
	String clickConnectInfo = "click_connect_info";
	String dialogVpnDisconnectedMobileap = "dialog_vpn_disconnected_mobileap";
	String dialogVpnReconnectedMobileap = "dialog_vpn_reconnected_mobileap";
	String dialogVpnRejectedMobileap = "dialog_vpn_rejected_mobileap";
	String dialogVpnDisconnectedApn = "dialog_vpn_disconnected_apn";
	String dialogVpnRejectedApn = "dialog_vpn_rejected_apn";

	String clickViewActing = "click_view_acting";
	/**
	 * The hyphen is part of the text.
	 */
	String clickViewNonActing = "click_view_non-acting";

	String activation = "activation";
	String dialogWifi = "dialog_WIFI";
	String switchWifi = "switch_WIFI";
	String switchData = "switch_data";
	String switchFloatingWindow = "switch_floating_window";
	String switchFloatingWindowGame = "switch_floating_window_game";
	String switchFloatingWindowDesktop = "switch_floating_window_desktop";

	/**
	 * 点击“前往恢复”
	 * */
	String clickNetworkRecover = "click_network_recover";

	String notificationNewApp = "notification_new_app";
	String notificationNewApp2 = "notification_new_app2";
	String notificationNewAppRead2 = "notification_new_app_read2";
	String floatingWindowOpen = "floating_window_open";

	String floatingWindowClose = "floating_window_close";

	String launchApp = "launch_app";

	String notificationLaunchAppRead2 = "notification_launch_app_read2";

	String vpnStart = "vpn_start";
	String vpnStartProcess = "vpn_start_process";
	String vpnStop = "vpn_stop";
	String vpnRestart = "vpn_restart";

	String faultCollection = "fault_collection";

	String ultraMode = "ultra_mode";

	String floatingWindowGameOpen = "floating_window_game_open";

	String floatingWindowGameDrag = "floating_window_game_drag";

	String floatingWindowGameHide = "floating_window_game_hide";

	String speedTestResultShare = "speed_test_result_share";
	String clickSpeedupscore = "click_speedupscore";

	String speedTestResult = "speed_test_result";
	String speedTestResultDistribution = "speed_test_result_distribution";

	String clickServerinfo = "click_serverinfo";

	String clickDelayinfo = "click_delayinfo";

	/**
	 * camelCase text, like mainHomeDialog, clickPage and the serviceOn family; keep it as written.
	 */
	String clickKey = "clickKey";

	String delayTestProcess = "delay_test_process";
	String delayTestResult = "delay_test_result";
	String delayTestResult0 = "delay_test_result_0";

	String clickPage = "clickPage" ;

	/**
	 * 锁屏通知
	 * */
	String dataNotificationScreenlocked = "data_notification_screenlocked";
	String notificationScreenlock = "notification_screenlock";
	String notificationScreenlockRead = "notification_screenlock_read";

	String notificationDataReport = "notification_data_report";
	String messageIdReceived = "message_id_received";
	String messageIdRead = "message_id_read";

	/**
	 * Despite the constant's name, the text sent is add_datasave.
	 */
	String clickDatasave = "add_datasave";

	/**
	 * QA 友盟统计值
	 */
	String qaValue = "QA";

	/**
	 * The value reportEvent sends for TYPE_MONTH_REPORT items.
	 */
	String monthReport = "month_report";
	/**
	 * Same text as monthSpared, which reportEvent sends for spared and legacy items.
	 */
	String monthSparedAlt = "month_spared";
	String monthSpared = "month_spared";


	String serviceOnNew = "serviceOnNew";
	String serviceOffNew = "serviceOffNew";

	String backAbout = "backAbout";

	String uploadErrorlog = "upload_errorlog";

	/**
	 * Short generic values rather than event keys: on and off here, network types below.
	 */
	String SwitchOn = "on";
	String SwitchOff = "off";

	String Network3G = "3G";
	String NetworkWifi = "WIFI";
	String NetworkOther = "other";



}
