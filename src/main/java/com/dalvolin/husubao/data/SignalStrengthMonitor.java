/*
 * Singleton that answers questions about the current WiFi and mobile connection. WiFi values come
 * from one cached WifiInfo that wifi() reads on first use and keeps until refresh() is called, so
 * callers that need fresh data must call refresh() first. Encryption and channel are found by
 * matching the connected BSSID against the last scan results. Mobile values, IMEI and IMSI are
 * asked of TelephonyManager on every call. Failed lookups give null, -100, an empty string or an
 * array of nulls, depending on the method.
 */
package com.dalvolin.husubao.data;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.dalvolin.husubao.manager.AppContext;

import java.util.List;

/**
 * 当前连接（WiFi、移动网络）的信息。refresh() 重新读取 WiFi 连接，其余取值直接询问系统服务。
 */
public class SignalStrengthMonitor {

    private static final SignalStrengthMonitor instance = new SignalStrengthMonitor();

    public static SignalStrengthMonitor getInstance() {
        return instance;
    }

    private WifiInfo wifiInfo;

    private SignalStrengthMonitor() {
    }

    private static Context context() {
        return AppContext.getInstance();
    }

    private WifiManager wifiManager() {
        // The WiFi service is taken from the application context.
        return (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private TelephonyManager telephonyManager() {
        return (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private WifiInfo wifi() {
        // A null result from refresh() is not cached, so each later call tries again.
        if (wifiInfo == null) {
            refresh();
        }
        return wifiInfo;
    }

    /** 重新读取当前 WiFi 连接 */
    public void refresh() {
        WifiManager wm = wifiManager();
        wifiInfo = (wm == null) ? null : wm.getConnectionInfo();
    }

    /** @return 当前 WiFi 的 SSID，未连接 WiFi 时为 null */
    public String getSsid() {
        WifiInfo info = wifi();
        // A network id of -1 means no WiFi network is connected.
        if (info == null || info.getNetworkId() == -1) {
            return null;
        }
        String ssid = info.getSSID();
        // A UTF-8 SSID comes wrapped in double quotes, so "\"Home\"" becomes "Home". An unquoted
        // value is returned as is.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public String getWifiName() {
        return getSsid();
    }

    public String getMobileName() {
        return getOperatorName();
    }

    public String getMacAddress() {
        WifiInfo info = wifi();
        return info == null ? null : info.getMacAddress();
    }

    /** @return WiFi 的 IP 地址，取不到时为 null */
    public String getIpAddress() {
        WifiInfo info = wifi();
        // The address arrives packed with the first octet in the lowest byte; 0 means there is no
        // address.
        int ip = (info == null) ? 0 : info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    /** 内网 IP，即 WiFi 分配的地址 */
    public String getIntranetIp() {
        return getIpAddress();
    }

    /**
     * @return [0] 加密方式（无加密时为 null），[1] 信道（取不到时为 null）
     */
    public String[] getEncryptionAndChannel() {
        String[] result = new String[2];
        WifiInfo info = wifi();
        WifiManager wm = wifiManager();
        // Without a BSSID there is nothing to match, so both slots stay null.
        if (info == null || wm == null || info.getBSSID() == null) {
            return result;
        }
        // Scan results are those of the last scan the system made; this call does not start a
        // scan.
        List<ScanResult> list = wm.getScanResults();
        if (list == null) {
            return result;
        }
        for (ScanResult sr : list) {
            // Only the first result with the same BSSID is used.
            if (info.getBSSID().equals(sr.BSSID)) {
                result[0] = encryptionOf(sr.capabilities);
                int channel = channelOf(sr.frequency);
                result[1] = channel > 0 ? String.valueOf(channel) : null;
                break;
            }
        }
        return result;
    }

    private static String encryptionOf(String capabilities) {
        if (capabilities == null) {
            return null;
        }
        // WPA2 is tested before WPA because "WPA2" also contains "WPA". Open networks and other
        // schemes give null.
        if (capabilities.contains("WPA2")) {
            return "WPA2";
        }
        if (capabilities.contains("WPA")) {
            return "WPA";
        }
        if (capabilities.contains("WEP")) {
            return "WEP";
        }
        return null;
    }

    private static int channelOf(int frequency) {
        // Channel 14 at 2484 MHz is the one 2.4 GHz channel off the 5 MHz grid.
        if (frequency == 2484) {
            return 14;
        }
        if (frequency >= 2412 && frequency < 2484) {
            // Example: 2437 MHz gives (2437 - 2407) / 5 = 6.
            return (frequency - 2407) / 5;
        }
        if (frequency >= 5000) {
            // Example: 5180 MHz gives 180 / 5 = 36. Frequencies below 2412 give 0, which the
            // caller turns into null.
            return (frequency - 5000) / 5;
        }
        return 0;
    }

    public int getWifiSignalDbm() {
        WifiInfo info = wifi();
        // -100 dBm is returned when no WiFi info is available.
        return info == null ? -100 : info.getRssi();
    }

    /** WiFi 的信号强度（dBm） */
    public int getSignalStrength() {
        return getWifiSignalDbm();
    }

    public String getMaxLinkSpeed() {
        WifiInfo info = wifi();
        // Link speed is in LINK_SPEED_UNITS, so without WiFi info this gives "0" followed by the
        // unit.
        return (info == null ? 0 : info.getLinkSpeed()) + WifiInfo.LINK_SPEED_UNITS;
    }

    /** @return 运营商名称，不为 null */
    public String getOperatorName() {
        TelephonyManager tm = telephonyManager();
        String name = (tm == null) ? null : tm.getNetworkOperatorName();
        // A missing service or name gives "", so callers can show the result without a null check.
        return name == null ? "" : name;
    }

    /**
     * @return [0] 网络类型，[1] 该类型的最高速率；未知时为 null
     */
    public String[] getNetworkTypeAndSpeed() {
        TelephonyManager tm = telephonyManager();
        // Without the service the type is UNKNOWN, which falls to the default case.
        int type = (tm == null) ? TelephonyManager.NETWORK_TYPE_UNKNOWN : tm.getNetworkType();
        switch (type) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return new String[] { "GPRS", "171.2Kbps" };
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return new String[] { "EDGE", "473.6Kbps" };
        case TelephonyManager.NETWORK_TYPE_CDMA:
            return new String[] { "CDMA", "153.6Kbps" };
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return new String[] { "1xRTT", "153.6Kbps" };
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return new String[] { "UMTS", "384Kbps" };
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return new String[] { "EVDO_0", "2.4Mbps" };
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return new String[] { "EVDO_A", "3.1Mbps" };
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            return new String[] { "HSDPA", "14.4Mbps" };
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return new String[] { "HSUPA", "14.4Mbps" };
        case TelephonyManager.NETWORK_TYPE_HSPA:
            return new String[] { "HSPA", "14.4Mbps" };
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return new String[] { "HSPA+", "42Mbps" };
        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            return new String[] { "TD-SCDMA", "2.8Mbps" };
        case TelephonyManager.NETWORK_TYPE_LTE:
            return new String[] { "LTE", "100Mbps" };
        default:
            // Unlisted types, including UNKNOWN, give an array of two nulls, not null itself.
            return new String[2];
        }
    }

    /** @return 移动数据的连接状态，取不到时为 null */
    public String getDataState() {
        TelephonyManager tm = telephonyManager();
        if (tm == null) {
            return null;
        }
        // Maps the four data states to display strings; any other value gives null.
        switch (tm.getDataState()) {
        case TelephonyManager.DATA_CONNECTED:
            return "已连接";
        case TelephonyManager.DATA_CONNECTING:
            return "正在连接";
        case TelephonyManager.DATA_SUSPENDED:
            return "已暂停";
        case TelephonyManager.DATA_DISCONNECTED:
            return "未连接";
        default:
            return null;
        }
    }

    public String getImei() {
        try {
            // Reading device ids needs phone-state permission. Without it the SecurityException is
            // caught and null is returned; getImsi does the same.
            return telephonyManager().getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getImsi() {
        try {
            return telephonyManager().getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }
}
