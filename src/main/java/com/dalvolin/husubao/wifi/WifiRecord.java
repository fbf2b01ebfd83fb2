/*
 * Per-SSID local record that WifiController keys by quoted SSID and marks as matched when a
 * scanned or saved network with that SSID is found. It also carries values that callers build up:
 * a use count, a quality value and a running byte total.
 */
package com.dalvolin.husubao.wifi;

public class WifiRecord {

    /**
     * Defaults for the three identifiers; the only constructor overwrites all of them.
     */
    private String ssid = "____INVALID_SSID";
    private String bssid = "____INVALID_BSSID";
    private String mac = "____INVALID_MACADDRESS";
    private int count = 0;
    private int quality = 0;
    private long bytes = 0;
    private boolean matched = false;

    public WifiRecord(String ssid, String bssid, String mac) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.mac = mac;
    }

    /**
     * 接收到数据的回调
     *
     * @param data 数据
     */
    public void onDataIn(byte[] data) {
    }

    /**
     * 发送出数据的回调
     *
     * @param data 数据
     */
    public void onDataOut(byte[] data) {
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getMac() {
        return mac;
    }

    public void increment() {
        this.count++;
    }

    public int getCount() {
        return this.count;
    }

    public void setQuality(int q) {
        this.quality = q;
    }

    public int getQuality() {
        return this.quality;
    }

    public void addBytes(long len) {
        // Adds len to the running total, which nothing in this class resets.
        this.bytes += len;
    }

    public long getBytes() {
        return this.bytes;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean value) {
        // Set to true by WifiController.scanAndMerge when a merged network's SSID matches; nothing
        // there sets it back, though addKnownNetworks replaces the records with new ones.
        this.matched = value;
    }

}
