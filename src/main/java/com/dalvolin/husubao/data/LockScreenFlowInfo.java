/*
 * Carries one uid's traffic counters, mobile and WiFi receive and transmit bytes plus a spareFlow
 * value, and can be passed between Android processes as a Parcelable. The sum getters derive
 * totals from the four directional counters; spareFlow is kept apart and never enters them.
 */
package com.dalvolin.husubao.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * app 的流量信息
 */
public class LockScreenFlowInfo implements Parcelable {

    /**
     * Rebuilds instances from a Parcel; it has to read the fields in the exact order writeToParcel
     * writes them.
     */
    public static final Parcelable.Creator<LockScreenFlowInfo> CREATOR = new LockScreenFlowInfoCreator();

    private int uid;
    private long spareFlow;
    private long mobileRxBytes;
    private long mobileTxBytes;
    private long wifiRxBytes;
    private long wifiTxBytes;

    public LockScreenFlowInfo() {
    }

    public LockScreenFlowInfo(int uid, long spareFlow,
                    long mobileRxBytes, long mobileTxBytes,
                    long wifiRxBytes, long wifiTxBytes) {
        super();
        this.uid = uid;
        this.spareFlow = spareFlow;
        this.mobileRxBytes = mobileRxBytes;
        this.mobileTxBytes = mobileTxBytes;
        this.wifiRxBytes = wifiRxBytes;
        this.wifiTxBytes = wifiTxBytes;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public long getSpareFlow() {
        return spareFlow;
    }

    public void setSpareFlow(long spareFlow) {
        this.spareFlow = spareFlow;
    }

    /**
     * 获取通过移动网络接收到的字节数。
     *
     * @return 字节数
     */
    public long getMobileRxBytes() {
        return mobileRxBytes;
    }

    /**
     * 获取通过移动网络收发的字节总数
     *
     * @return 字节数
     */
    public long getMobileTotalBytes() {
        // Mobile receive plus transmit only; WiFi counters are not included.
        return mobileRxBytes + mobileTxBytes;
    }

    public void setMobileRxBytes(long mobileRxBytes) {
        this.mobileRxBytes = mobileRxBytes;
    }

    public long getMobileTxBytes() {
        return mobileTxBytes;
    }

    public void setMobileTxBytes(long mobileTxBytes) {
        this.mobileTxBytes = mobileTxBytes;
    }

    public long getWifiRxBytes() {
        return wifiRxBytes;
    }

    public void setWifiRxBytes(long wifiRxBytes) {
        this.wifiRxBytes = wifiRxBytes;
    }

    public long getWifiTxBytes() {
        return wifiTxBytes;
    }

    public void setWifiTxBytes(long wifiTxBytes) {
        this.wifiTxBytes = wifiTxBytes;
    }

    public long getTotalRxBytes() {
        return wifiRxBytes + mobileRxBytes;
    }

    public long getTotalTxBytes() {
        return wifiTxBytes + mobileTxBytes;
    }

    /**
     * Sum of all four directional counters across mobile and WiFi; spareFlow is excluded.
     */
    public long getTotalBytes() {
        return getTotalRxBytes() + getTotalTxBytes();
    }

    @Override
    public String toString() {
        return "LockScreenFlow [uid=" + uid + ", spareFlow=" + spareFlow + ", mobileRxBytes=" + mobileRxBytes
                        + ", mobileTxBytes=" + mobileTxBytes + ", wifiRxBytes=" + wifiRxBytes + ", wifiTxBytes="
                        + wifiTxBytes + "]";
    }

    @Override
    public int describeContents() {
        // 0 signals that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is uid, spareFlow, mobile rx, mobile tx, wifi rx, wifi tx; Parcel data is
        // positional, so changing this order or adding a field needs the same change in the
        // creator.
        dest.writeInt(uid);
        dest.writeLong(spareFlow);
        dest.writeLong(mobileRxBytes);
        dest.writeLong(mobileTxBytes);
        dest.writeLong(wifiRxBytes);
        dest.writeLong(wifiTxBytes);
    }

}
