/*
 * Mutable pair of received and sent byte counts for one uid.
 */
package com.dalvolin.husubao.data;

/**
 * 某个 uid 的收发字节数
 */
public class UidBytes {

    private long rxBytes;
    private long txBytes;

    public long getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }
}
