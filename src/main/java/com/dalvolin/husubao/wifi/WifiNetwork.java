/*
 * Holds a WifiConfiguration plus availability, saved and signal-level values for one network,
 * built from either a scan result or a saved system configuration. Scan-built networks get their
 * security settings by parsing the capabilities string, and those settings then decide how
 * setPassword formats a key. SSIDs are kept quoted so that scanned and saved entries compare as
 * equal strings.
 */
package com.dalvolin.husubao.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

public class WifiNetwork {

    public static String quoteSsid(String ssid) {
        // For example, Home becomes "Home" with quotes; an already quoted value is returned as is;
        // a null ssid throws NullPointerException.
        if (!ssid.startsWith("\"") || !ssid.endsWith("\"")) {
            return String.format("\"%s\"", ssid);
        } else {
            return ssid;
        }
    }

    /**
     * Network id meaning the network is unknown to the system; it is the same -1 that
     * WifiManager.addNetwork returns on failure.
     */
    public static final int NONE = -1;

    /**
     * 此网络在当前环境是否可以访问到
     */
    private boolean available = false;
    /**
     * 此网络在系统中是否已经存在
     */
    private boolean saved = false;
    /**
     * 此网络的信号强度
     */
    private int level = 0;

    private WifiConfiguration configuration;

    /**
     * 附加信息
     */
    private WifiRecord extra = null;

    public static WifiNetwork fromScanResult(ScanResult scan) {
        WifiNetwork network = new WifiNetwork();
        network.configuration.SSID = quoteSsid(scan.SSID);
        // The level is copied from the scan; networks from the saved list keep 0.
        network.level = scan.level;
        network.saved = false;
        network.available = true;
        network.parseCapabilities(scan.capabilities);
        // A scan result alone has no system id until addNetwork assigns one.
        network.configuration.networkId = NONE;
        return network;
    }

    public static WifiNetwork fromConfiguration(WifiConfiguration configuration, boolean avaliable) {
        WifiNetwork network = new WifiNetwork();
        // The system's configuration object itself is kept, so setPassword and id updates write
        // into it.
        network.configuration = configuration;
        network.saved = true;
        network.available = avaliable;
        return network;
    }

    /**
     * 返回此网络的Wifi配置用于向系统表述此网络的细节
     *
     * @return 返回 WifiConfiguration 实例
     */
    public WifiConfiguration getConfiguration() {
        return this.configuration;
    }

    public WifiNetwork() {
        super();
        this.configuration = new WifiConfiguration();
    }

    private void parseCapabilities(String capabilities) {
        // Start of the current bracketed segment; -1 until a '[' is seen.
        int left = -1;
        for (int i = 0; i < capabilities.length(); i++) {
            if (capabilities.charAt(i) == '[') {
                left = i + 1;
            }
            // For example, "[WPA2-PSK-CCMP][ESS]" yields the tokens WPA2-PSK-CCMP and ESS; an
            // empty "[]" is skipped because i must be greater than left.
            if (capabilities.charAt(i) == ']' && left >= 0 && i > left) {
                String segment = capabilities.substring(left, i);
                left = i + 1;
                applySecurityToken(segment);
            }
        }
    }

    private void applySecurityToken(String token) {
        // Each token starts by allowing open key management; a PSK or EAP item later in the token
        // clears that and sets its own.
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // Splitting on '-' or '+' turns WPA2-PSK-CCMP+TKIP into WPA2, PSK, CCMP and TKIP, matched
        // without regard to case. For WPA2-PSK-CCMP this sets OPEN auth, the RSN protocol, WPA_PSK
        // key management and the CCMP pairwise cipher.
        String[] items = token.split("[-+]");
        for (String item : items) {
            String upper = item.toUpperCase();
            if (upper.equals("WPA")) {
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            } else if (upper.equals("WPA2")) {
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            } else if (upper.equals("PSK")) {
                configuration.allowedKeyManagement.clear();
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            } else if (upper.equals("TKIP")) {
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            } else if (upper.equals("CCMP")) {
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            } else if (upper.equals("WEP")) {
                // WEP allows both shared and open authentication and both 40-bit and 104-bit group
                // ciphers.
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            } else if (upper.equals("EAP")) {
                configuration.allowedKeyManagement.clear();
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            }
        }
    }

    /**
     * 设置连接密码
     *
     * @param password 密码字符串
     * @return 如果设置成功，返回true，否则返回false。可能原因包括密码长度不合法
     */
    public boolean setPassword(String password) {
        // PSK is checked before WEP, and the passphrase is stored in quotes.
        if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            configuration.preSharedKey = String.format("\"%s\"", password);
            return true;
        } else if (configuration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
            // 10 or 26 characters are treated as a hex WEP key and stored raw; 5 or 13 as an ASCII
            // key and stored in quotes; any other length returns false and changes nothing.
            if (password.length() == 10 || password.length() == 26) {
                configuration.wepKeys[0] = password;
            } else if (password.length() == 5 || password.length() == 13) {
                configuration.wepKeys[0] = String.format("\"%s\"", password);
            } else {
                return false;
            }
            // Only key slot 0 is written, so it is also made the transmit key.
            configuration.wepTxKeyIndex = 0;
            return true;
        }
        // Networks with neither PSK nor shared-key auth, such as open ones, reject every password.
        return false;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isSaved() {
        return saved;
    }

    /**
     * 设置是否被保存
     *
     * @param value 设置的值
     */
    public void setSaved(boolean value) {
        this.saved = value;
    }

    public WifiRecord getExtra() {
        return extra;
    }

    public void setExtra(WifiRecord extra) {
        this.extra = extra;
    }

    /**
     * 返回WIFI的信号强度值
     *
     * @return 信号强度值，单位：dBm
     */
    public int getLevel() {
        return this.level;
    }

    @Override
    public String toString() {
        // [A] marks a network seen in the scan and shows its level and saved flag; [S] marks one
        // that exists only in the saved list.
        if (available) {
            return String.format("[A] SSID:%s Saved:%b NetID:%d Level:%d hasExt:%b",
                    configuration.SSID, saved, configuration.networkId, level, (extra != null));
        } else {
            return String.format("[S] SSID:%s NetID:%d hasExt:%b",
                    configuration.SSID, configuration.networkId, (extra != null));
        }
    }
}
