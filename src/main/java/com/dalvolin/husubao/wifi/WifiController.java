/*
 * Process-wide wrapper around the system WifiManager that merges scan results with saved
 * configurations into WifiNetwork objects. It attaches local WifiRecord data by SSID and marks
 * each record whose SSID turns up as matched. The add, update and remove calls keep each
 * WifiNetwork's networkId and saved flag in step with what the system returned.
 */
package com.dalvolin.husubao.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dalvolin.husubao.manager.AppContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 封装对Wifi操作的细节
 */
public class WifiController {

    /**
     * Created eagerly when the class loads, so AppContext must be ready by then.
     */
    private static WifiController instance = new WifiController();


    public static WifiController getInstance() {
        return WifiController.instance;
    }

    /**
     * Local records keyed by quoted SSID; scanAndMerge looks them up by each merged network's
     * configuration SSID.
     */
    private HashMap<String, WifiRecord> networksBySsid = new HashMap<String, WifiRecord>();

    private WifiManager wifiManager = null;

    private WifiController() {
        super();
        AppContext context = AppContext.getInstance();
        this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 刷新Wifi列表
     */
    public void refresh() {
        // Order matters: the records must exist before merging, or their matched flags and extras
        // are not set.
        addKnownNetworks();
        this.scanAndMerge();
    }

    /**
     * 在这里添加我们已知的wifi网络信息
     */
    public void addKnownNetworks() {
        // Each call replaces both hard-coded records with fresh ones, which resets their matched
        // flags.
        WifiRecord n = new WifiRecord(WifiNetwork.quoteSsid("ExampleWifi"), "123", "321");
        WifiRecord n2 = new WifiRecord(WifiNetwork.quoteSsid("ExampleWifi2"), "123", "321");

        this.networksBySsid.put(n.getSsid(), n);
        this.networksBySsid.put(n2.getSsid(), n2);
    }

    public void checkPending() {
        for (WifiRecord n: this.networksBySsid.values()) {
            if (!n.isMatched()) {

            }
        }
    }



    /**
     * 此函数扫描完整Wifi列表，并将其于本地Wifi配置进行合并
     *
     * @return 返回Wifi列表
     */
    public Collection<WifiNetwork> scanAndMerge() {
        List<ScanResult> scanResultList = this.wifiManager.getScanResults();

        // Keyed by quoted SSID, so several scan entries for one SSID collapse into the last one
        // seen.
        HashMap<String, WifiNetwork> mergedNetworkList = new HashMap<String, WifiNetwork>();

        /* 可见Wifi */
        for (ScanResult m : scanResultList) {
            WifiNetwork n = WifiNetwork.fromScanResult(m);
            mergedNetworkList.put(WifiNetwork.quoteSsid(m.SSID), n);
        }

        /* 已经保存过的Wifi */
        // The system gives null while Wi-Fi is off; then only the scanned networks are merged.
        List<WifiConfiguration> configuredList = this.wifiManager.getConfiguredNetworks();
        for (WifiConfiguration m : configuredList != null ? configuredList : Collections.<WifiConfiguration>emptyList()) {
            String ssid = WifiNetwork.quoteSsid(m.SSID);
            // A saved network replaces a scanned entry with the same SSID and counts as available
            // only if it was scanned. For example, scans of Home and Cafe plus saved Home and
            // Office give Home saved and available, Cafe unsaved and available, and Office saved
            // but unavailable.
            WifiNetwork n = WifiNetwork.fromConfiguration(m, mergedNetworkList.containsKey(ssid));
            mergedNetworkList.put(ssid, n);
        }

        for (WifiNetwork n : mergedNetworkList.values()) {
            WifiRecord r = this.networksBySsid.get(n.getConfiguration().SSID);
            if (r != null) {
                n.setExtra(r);
                r.setMatched(true);
            }
            Log.i("pk-wifi", n.toString());
        }

        // If a network with this exact quoted SSID is present, it gets a password and is added to
        // the system.
        WifiNetwork n = mergedNetworkList.get("\"Example-Net\"");
        if (n != null) {
            n.setPassword("WIFI_PASSWORD_PLACEHOLDER");
            int netid = this.addNetwork(n);
            Log.i("pk-wifi", "ok:" + netid + " netid:" + n.getConfiguration().networkId);
        }

        // Returns the map's values view; its elements are the same WifiNetwork objects that
        // received extras above.
        return mergedNetworkList.values();
    }

    /**
     * 打开或者关闭Wifi网络
     *
     * @param enable true表示打开，false表示关闭。
     *
     * @return true表示成功，false表示失败
     */
    public boolean setWifiEnabled(boolean enable) {
        return this.wifiManager.setWifiEnabled(enable);
    }

    /**
     * 查询当前Wifi网络是否被打开
     *
     * @return true表示打开
     */
    public boolean isWifiEnabled() {
        return this.wifiManager.isWifiEnabled();
    }

    public int addNetwork(WifiNetwork n) {
        WifiConfiguration c = n.getConfiguration();
        int netid = this.wifiManager.addNetwork(c);
        // On failure netid is NONE (-1); it is written into the configuration anyway, and the
        // saved flag is left unchanged.
        c.networkId = netid;
        if (netid != WifiNetwork.NONE) {
            n.setSaved(true);
        }
        return netid;
    }

    public int updateNetwork(WifiNetwork n) {
        WifiConfiguration c = n.getConfiguration();
        int netid = this.wifiManager.updateNetwork(c);
        // The returned id is stored even when it is NONE.
        return c.networkId = netid;
    }

    public boolean removeNetwork(WifiNetwork n) {
        boolean ret = this.wifiManager.removeNetwork(n.getConfiguration().networkId);
        if (ret) {
            // On success the network loses its system id and saved flag; on failure both stay as
            // they were.
            n.getConfiguration().networkId = WifiNetwork.NONE;
            n.setSaved(false);
        }
        return ret;
    }

    public boolean disableNetwork(WifiNetwork n) {
        // Uses the stored networkId, so the network must come from the saved list or have been
        // added first.
        return this.wifiManager.disableNetwork(n.getConfiguration().networkId);
    }

    public boolean enableNetwork(WifiNetwork n) {
        // The true flag asks the system to disable the other configured networks while enabling
        // this one.
        return this.wifiManager.enableNetwork(n.getConfiguration().networkId, true);
    }

}
