/*
 * Each poll samples the speed (or uses -1 when offline), then reposts itself 3 s later through
 * startPolling(true). The first poll's value is only stored; observers are notified from the
 * second poll onward, so the first report arrives about 3 s after polling starts.
 */
package com.dalvolin.husubao.ui.speedmeter;

import android.os.Handler;
import android.os.Message;

import com.dalvolin.husubao.thread.NetManager;

class PollHandler extends Handler {

    private Long lastSpeed = null;
    final TrafficMonitor.MonitorTask monitorTask;

    PollHandler(TrafficMonitor.MonitorTask monitorTask) {
        this.monitorTask = monitorTask;
    }

    @Override
    public void handleMessage(Message msg) {
        boolean isConnected = NetManager.getInstance().isNetworkConnected();
        long newValue = isConnected ? TrafficMonitor.instance.speedSampler.sample() : -1;
        if (lastSpeed == null) {
            lastSpeed = newValue;
        } else {
            TrafficMonitor.instance.setChanged();
            TrafficMonitor.instance.notifyObservers(newValue);
            lastSpeed = newValue;
        }
        TrafficMonitor.instance.startPolling(true);
    }
}
