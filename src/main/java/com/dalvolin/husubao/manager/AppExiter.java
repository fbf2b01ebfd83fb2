/*
 * Shuts the whole process down in stages: stop the service (normal exit only), cancel flow
 * notices, finish activities, ask worker threads to stop, then wait for them with bounded
 * timeouts. The finally block always reports the kill to analytics and calls System.exit(0), so
 * the process ends even when a stage throws.
 */
package com.dalvolin.husubao.manager;

import com.dalvolin.husubao.NetworkSpeedInstaller;
import com.dalvolin.husubao.thread.Monitor;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.ui.ActivityStack;
import com.dalvolin.husubao.upload.UserActionManager;
import com.umeng.analytics.MobclickAgent;

public class AppExiter {
    /** 正常退出 */
	public static void exitApp(){
        shutdown(false);
	}
    /** 软件退出 */
    public static void shutdown(boolean emergency){
        // Any exception skips the remaining stages, but the finally block still exits.
        try {
            // step 1. 停止服务
            if(!emergency){
                // 唤醒服务
                NetworkSpeedInstaller.wakeService();
                // 关闭应用程序
                AppContext.getInstance().shutdownApp();
            }

            // 取消所有的流量提醒
            FlowNoticeManager.cancelAll(true);

            // step 2. 关闭涉及UI的线程，及相关UI
            // 关闭应用所开的activity
            ActivityStack.finishAll();

            // step 3. 关闭其它线程
            Monitor.requestStop();
            // Both loops are asked to stop before either is waited on, so they wind down together;
            // the waits are capped at 3000, 1000 and 1000 ms.
            VpnLooperThread.stop();

            UserActionManager.INSTANCE.recordError(18);
            UserActionManager.INSTANCE.stopAndWait(3000);

            // step 4. 等待其它线程的停止
            VpnLooperThread.waitFor(1000L);
            Monitor.stopAndWait(1000L);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                MobclickAgent.onKillProcess(AppContext.getInstance());
            } catch (Exception ex2) {
            }
            System.exit(0);
        }
    }
}
