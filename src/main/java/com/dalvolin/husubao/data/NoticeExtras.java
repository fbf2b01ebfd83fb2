/*
 * Holds the extra key strings for home-screen notices: notice id, quiet flag,
 * from-notification-bar flag and open-VPN flag.
 */
package com.dalvolin.husubao.data;

/**
 * 首页各种提醒的Extra
 *
 */
public class NoticeExtras {
    public static final String extraNoticeId = "notice_id";

    /**
     * 是否静默
     */
    public static final String extraQuiet = "quiet";

    /**
     * 提醒是否来自通知栏
     */
    public static final String extraFromNotice = "fromNotice";

    /**
     * 打开VPN的标志
     */
    public static final String extraOpenVpn = "open_vpn";

}
