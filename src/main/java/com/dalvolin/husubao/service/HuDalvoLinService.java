/*
 * Runs the VPN tunnel as a single service instance, and its static methods let other code start,
 * stop and query that tunnel. Creating the service stores it in a static field, establishes an
 * interface that routes all IPv4 traffic, and hands the interface's descriptor to the looper
 * thread's sender. Stopping closes the interface and clears that descriptor. Each change is posted
 * on the event bus, where the timer in this package listens. Connected time is counted in seconds
 * since boot: finished sessions are summed, and the open session is counted from
 * sessionStartSeconds.
 */
package com.dalvolin.husubao.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.EventBus.EventType;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.net.DatagramSocket;
import java.net.Socket;

public class HuDalvoLinService extends VpnService {

    /**
     * Set in onCreate and cleared at the end of onDestroy; every static helper reads it once into
     * a local and treats null as not running.
     */
    private static HuDalvoLinService instance = null;
    /**
     * Non-null only while a tunnel is established; doStartVpn sets it, and stopVpn closes and
     * clears it.
     */
    private ParcelFileDescriptor vpnInterface;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        doStartVpn(); // 创建完，就开启 vpn 模式

        AppListController.INSTANCE.init(2);

        EventBus.post(EventType.ServiceCreate);
    }

    public static HuDalvoLinService getInstance() {
        return instance;
    }

    @Override
    public void onDestroy() {
        // Runs before the instance is cleared, so the last session is added to the total and
        // VpnDisconnected is posted while getInstance still returns this service.
        stopVpn(VpnMode.Manual);
        super.onDestroy();
        instance = null;
    }

    public static boolean isRunning() {
        HuDalvoLinService inst = instance;
        return inst != null && inst.vpnInterface != null;
    }

    @Deprecated
    public boolean isEstablished() {
        return vpnInterface != null;
    }

    public static boolean protectSocket(Socket socket) {
        return instance != null ? instance.protect(socket) : false;
    }

    public static boolean protectDatagramSocket(DatagramSocket socket) {
        return instance != null ? instance.protect(socket) : false;
    }

    public enum VpnMode {
        Manual,
        WifiAPActive,
        PauseByProxy  // 根据代理工具进行暂停VPN的事件
    }

    public static void setMode(final VpnMode newMode) {
        HuDalvoLinService inst = instance;
        if (inst != null) {
            // Only closes the tunnel and records newMode as the reason; the mode changes only if a
            // tunnel was open, and nothing here restarts it.
            inst.stopVpn(newMode);
        }
    }

    public static VpnMode getMode() {
        HuDalvoLinService inst = instance;
        return (inst != null ? inst.mode : VpnMode.Manual);
    }


    private VpnMode mode = VpnMode.Manual;

    private void stopVpn(VpnMode newMode) {
        if (vpnInterface != null) {
            mode = newMode;
            // Adds the open session to the total, e.g. a start of 1000 and a stop at 1030 add 30
            // seconds; a span of zero or less adds nothing, and -1 marks that no session is open.
            if (sessionStartSeconds >= 0) {
                long disconnectTime = currentTimeSeconds();
                long seconds = disconnectTime - sessionStartSeconds;
                if (seconds > 0) {
                    accumulatedSeconds += seconds;
                }
                sessionStartSeconds = -1;
            }
            try {
                vpnInterface.close();
                // Clears the sender's descriptor so it stops using the closed interface; an
                // exception from closing is swallowed and the interface is dropped anyway.
                VpnLooperThread.getSender().setVpnFd(-1);
            } catch (Exception e) {
            }
            vpnInterface = null;

            MobclickAgent.onEvent(AppContext.getInstance(), "vpn_stop");
            EventBus.post(EventType.VpnDisconnected);

        }
    }

    /**
     * 返回开机后的秒数.
     * 与1970无关，不可作为时间戳使用.
     */
    private static long currentTimeSeconds() {
        // elapsedRealtime keeps counting through deep sleep, so session lengths include the time
        // the device slept.
        return (SystemClock.elapsedRealtime() / 1000);
    }

    /**
     * VPN 被撤销时的回调
     */
    @Override
    public void onRevoke() {
        stopVpn(VpnMode.Manual);

        AppListController.getInstance().postScreenOn();
    }

    public static void launch(Context context) {
        // Starts the service only when none exists; onCreate then establishes the tunnel, while an
        // existing instance needs startVpn.
        if (instance == null) {
            Intent vpnIntent = new Intent(context, HuDalvoLinService.class);
            context.startService(vpnIntent);
        }
    }

    /**
     * 启动 vpn
     */
    public static boolean startVpn() {
        HuDalvoLinService inst = instance;
        boolean result = true;
        if (inst == null || (!inst.doStartVpn())) {
            EventBus.post(EventType.TryToStartVPNFailed);
            result = false;
        }
        return result;
    }

    private long accumulatedSeconds;
    private long sessionStartSeconds = -1;

    /**
     * 启动虚拟网卡
     */
    private boolean doStartVpn() { // 创建完，就开启 vpn 模式
        boolean result = true;
        if (vpnInterface != null) {
            LogUtil.w("doStartVPN() failed, interface is null");
        } else if (NetManager.getInstance().isWifiAPEnabledOrEnabling()) { // WIFI AP开启状态下，不允许虚拟网卡模式打开
             LogUtil.w("doStartVPN() failed, wifi AP opened");
            result = false;
        } else {
            Builder builder = new Builder();
            builder.addAddress("198.51.100.10", 32); // 设置虚拟网络接口的ip
            builder.addRoute("0.0.0.0", 0); // 要求将所有流量都发送到地址0.0.0.0/0给此虚拟网络接口。
            Exception exception = null;
            try {
                builder.setSession("加速省流量服务");
                builder.setConfigureIntent(null);
                // establish returns null when the app has not been prepared for VPN use, and that
                // leads into the failure branch below.
                vpnInterface = builder.establish();
            } catch (Exception e) {
                exception = e;
            }
            if (exception != null) {
                exception.printStackTrace();
            }
            if (vpnInterface == null) {
                VpnLooperThread.getSender().setVpnFd(-1);

                result = false;
            } else {
                sessionStartSeconds = currentTimeSeconds();
                // The service keeps ownership of the descriptor; the sender gets only the raw fd
                // number, which becomes invalid once stopVpn closes the interface.
                VpnLooperThread.getSender().setVpnFd(vpnInterface.getFd());
                EventBus.post(EventType.VpnConnected);
            }
        }
        return result;
    }

    public static long getConnectedSeconds() {
        long result = 0;
        HuDalvoLinService inst = instance;
        if (inst != null) {
            // A negative start means no session is open, so only the stored total counts; e.g. a
            // stored 120 plus a session open for 30 seconds gives 150.
            if (inst.sessionStartSeconds < 0) {
                result = inst.accumulatedSeconds;
            } else {
                result = inst.accumulatedSeconds
                        + Math.max(0, (currentTimeSeconds() - inst.sessionStartSeconds));
            }
        }
        return result;
    }

    public static long getSessionStartSeconds() {
        HuDalvoLinService inst = instance;
        return inst != null ? inst.sessionStartSeconds : -1;
    }
}
