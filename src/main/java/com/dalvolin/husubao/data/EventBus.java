package com.dalvolin.husubao.data;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * 本类的主要功能是定义消息枚举，以及负责投递
 * @see EventType
 */
public class EventBus {

    /**
     * Created when the class loads, and its handler binds to that thread's Looper. Observers are
     * notified on that thread, which is why init() exists: it lets the class be loaded from a
     * chosen thread.
     */
    private static final BusObservable bus = new BusObservable();

    /**
     * init
     */
    public static void init() {
        // 调用本函数，仅仅是为了初始化本类的static区域
    }

    /**
     * post a event
     * @param type the type of event
     */
    public static void post(EventType type) {
        // Delivery is asynchronous: observers run later from the handler, never before post
        // returns.
        bus.send(type);
    }

    /**
     * 添加一个观察者
     * @param observer the observer
     */
    public static void addObserver(Observer observer) {
        // java.util.Observable ignores an observer already added and throws NullPointerException
        // for null.
        bus.addObserver(observer);
    }

    /**
     * 删除一个观察者
     * @param observer the observer
     */
    public static void removeObserver(Observer observer) {
        bus.deleteObserver(observer);
    }

    /**
     * 删除出所有观察者
     */
    public static void removeAllObservers() {
        bus.deleteObservers();
    }

    /**
     * 检查一个Observable对象是否是我们的bus
     *
     * <p>
     * Test whether a {@link Observable} target is our bus.
     *
     * @param o the target
     * @return Return true if the target is our bus.
     */
    public static boolean isBus(Observable o) {
        // Identity comparison, so only this single static bus matches.
        return o == bus;
    }

    /**
     * 消息枚举
     *
     * <p>
     * VPN建立/断开属于该类枚举范畴。
     */
    public enum EventType {

        /**
         * VPNService被创建
         * <p>
         * VPNService Create
         */
        ServiceCreate,

        /**
         * VPN连接已经建立
         * <p>
         * VPN Connected
         */
        VpnConnected,

        /**
         * VPN连接已经断开
         * <p>
         * VPN Disconnected
         */
        VpnDisconnected,

        /**
         * 网络变化
         */
        NetChange,

        /**
         *  WiFi热点变化
         */
        APStateChange,

        /**
         * 飞行模式状态变化
         */
        AirplaneModeChanged,

        /**
         * 反馈中心有新的回复
         */
        NewFeedbackReply,

        /**
         * 总流量变化（加速）
         */
        TrafficChange,

        /**
         * 应用数量变化
         */
        AppCountChange,

        /**
         * 网络节点变化
         */
        NET_NODE_CHANGE,

        /**
         * 启动VPN失败
         */
        TryToStartVPNFailed,

        /**
         * 授权窗口被取消
         */
        VpnImpowerCancel,

        /**
         * SDCard 已装载
         */
        MediaMounted,

        /**
         * SDCard 已卸载
         */
        MediaUnmounted,

        /**
         * WiFi状态改变
         */
        WifiStateChanged,

        /**
         * 顶层Task变化，用以检测游戏是否正在运行
         */
        TopTaskChange,

        /**
         * 小悬浮窗展开
         */
        SmallFloatwindowOpen,

        /**
         * 小悬浮窗关闭
         */
        SmallFloatwindowClose,

        /**
         * 屏幕点亮
         */
        ScreenOn,

        /**
         * 屏幕熄灭
         */
        ScreenOff,
    }

    private static final class BusObservable extends Observable {

        private static class WeakHandler extends Handler {

            /**
             * The handler holds the bus only weakly. If the bus has been collected, a pending
             * message is dropped.
             */
            private final WeakReference<BusObservable> ref;

            /**
             * WeakHandler
             * @param observable
             */
            public WeakHandler(BusObservable observable) {
                ref = new WeakReference<BusObservable>(observable);
            }

            @Override
            public void handleMessage(Message msg) {
                BusObservable o = ref.get();
                if (o != null) {
                    // Without setChanged, Observable.notifyObservers does nothing.
                    o.setChanged();
                    o.notifyObservers(msg.obj);
                }
            }
        }

        private final Handler handler = new WeakHandler(this);

        /**
         * send
         * @param type
         */
        public final void send(EventType type) {
            Handler handler = this.handler;
            // The message code 1 is not checked by handleMessage. The EventType travels in
            // msg.obj.
            handler.sendMessage(handler.obtainMessage(1, type));
        }
    }
}
