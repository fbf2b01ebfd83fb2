/*
 * Tests the settings screen. Switches must change their AppSettings values and the things those
 * values drive: the boot receiver, the float-window group and the ongoing notice. A chosen picture
 * compression level must reach the VPN engine's log, a submitted error log must arrive at a
 * ManagerServer, and without a network the user is told the log cannot be sent. Each test gets
 * external storage mounted and a freshly built Setting. click() and answer() idle the main looper
 * after each click, so dialogs and posted work are in place before the next step.
 */
package com.dalvolin.husubao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.MonitorAppRecerver;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.VersionChecker;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.utils.FileUtils;
import com.dalvolin.standin.ManagerServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Rebuilt before every test by openSetting.
     */
    private Setting setting;

    @Before
    public void openSetting() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setting = Robolectric.buildActivity(Setting.class).setup().get();
    }

    /**
     * Sets Wi-Fi connected or disconnected and removes the mobile entry, then has NetManager read
     * connectivity again. It does not idle; the next click does.
     */
    private static void setWifi(boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        NetManager.instance.onConnectivityChange();
    }

    /**
     * Clicks a view on the settings screen and idles so that any dialog or posted work it starts
     * is ready.
     */
    private void click(int id) {
        setting.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the latest dialog with its button (button_confirm or button_cancel). */
    private static void answer(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers BOOT_COMPLETED straight to the receiver and returns the activity it started, or
     * null when it started none.
     */
    private static Intent bootStarts() {
        Context app = RuntimeEnvironment.getApplication();
        new MonitorAppRecerver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachSwitchChangesItsSettingAndWhatItDrives() {
        AppSettings settings = AppSettings.getInstance();
        // Start on boot: turning off asks, and "关闭" turns it off; the boot receiver then stays
        // quiet. On again, it offers the boot prompt.
        click(R.id.check_powerup);
        answer(R.id.button_cancel);
        assertFalse(settings.isBoot());
        // With start-on-boot off, the receiver starts nothing.
        assertNull(bootStarts());
        click(R.id.check_powerup);
        assertTrue(settings.isBoot());
        // Turned back on without a prompt, the boot receiver now starts RocketDialog.
        assertEquals(RocketDialog.class.getName(), bootStarts().getComponent().getClassName());

        // Desktop float window: "保持开启" keeps it, "关闭" closes it and hides its group.
        click(R.id.check_desktop_floatwindow);
        answer(R.id.button_confirm);
        assertTrue(settings.isShowFloatWindow());
        click(R.id.check_desktop_floatwindow);
        answer(R.id.button_cancel);
        assertFalse(settings.isShowFloatWindow());
        assertEquals(View.GONE, setting.findViewById(R.id.switch_onlyindesktop_group).getVisibility());
        click(R.id.check_desktop_floatwindow);
        assertTrue(settings.isShowFloatWindow());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.switch_onlyindesktop_group).getVisibility());

        // The current value is read first and only its flip is checked, so the test does not
        // depend on the default.
        boolean onlyDesktop = settings.isOnlyDesktopShowFloatWindow();
        click(R.id.check_onlyindesktop_floatwindow);
        assertEquals(!onlyDesktop, settings.isOnlyDesktopShowFloatWindow());
        boolean lockScreen = settings.isLockScreenFlow();
        click(R.id.check_lock_screen_flow);
        assertEquals(!lockScreen, settings.isLockScreenFlow());
        // Notice bar: off takes the ongoing notice away, on brings it back.
        NotificationManager notices = (NotificationManager) setting.getSystemService(Context.NOTIFICATION_SERVICE);
        click(R.id.check_stay_noticebar);
        assertFalse(settings.isStayNoticeBar());
        // The counts assume the ongoing notice is the only notification posted: 0 after turning it
        // off, 1 after turning it back on.
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
        click(R.id.check_stay_noticebar);
        assertTrue(settings.isStayNoticeBar());
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
        // Switching off the game float window also asks first; cancel turns it off.
        click(R.id.check_game_floatwindow);
        answer(R.id.button_cancel);
        assertFalse(settings.isShowFloatWindowGame());
    }

    @Test
    public void aChosenCompressionLevelIsSavedAndSentToTheEngine() throws InterruptedException {
        // The engine thread is started before the level is chosen; the level's arrival is later
        // read from its log.
        VpnLooperThread.start("", 1);
        click(R.id.settting_item_piccompress);
        Intent next = shadowOf(setting).getNextStartedActivity();
        PicCompress pic = Robolectric.buildActivity(PicCompress.class, next).setup().get();
        // Swipe one page to the left: from "适中" (1) to "高清" (2).
        View pager = pic.findViewById(R.id.picCompressView);
        long now = SystemClock.uptimeMillis();
        // Down at x=400, then up at x=100 100 ms later: a 300 px leftward fling that moves the
        // pager one page.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals("高清", ((TextView) pic.findViewById(R.id.text_picsort)).getText().toString());
        pic.findViewById(R.id.button_save).performClick();
        answer(R.id.button_confirm);

        // The saved level is checked at once; the engine gets it asynchronously.
        assertEquals(2, AppSettings.getInstance().getCompressLevel());
        boolean sent = false;
        // Polls the "VPNJni" log tag for up to 500 × 20 ms = 10 s; sent |= keeps it true once the
        // line is seen.
        for (int i = 0; i < 500 && !sent; i++) {
            Thread.sleep(20);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VPNJni")) {
                sent |= item.msg.equals("compress level 2");
            }
        }
        assertTrue(sent);
    }

    @Test
    public void aSubmittedLogReachesTheManager() throws Exception {
        // Listens on port 8081 and is stopped in finally so the port is freed even when a check
        // fails.
        ManagerServer server = new ManagerServer(null).start(8081);
        try {
            // Points the upload at the local server's port 8081.
            VersionChecker.setManagerUrl("http://manager.accel-service.example:8081");
            // Saves an error log containing a marker message that is looked for in the uploaded
            // body.
            FileUtils.saveErrorLog(new IllegalStateException("submitted from Setting"));
            setWifi(true);
            click(R.id.submit_log);
            // Waits up to 100 × 50 ms = 5 s for an upload; if none arrives, get(0) below throws.
            for (int i = 0; i < 100 && server.received("/uploadLogs").isEmpty(); i++) {
                Thread.sleep(50);
            }
            byte[] body = server.received("/uploadLogs").get(0);
            // The body is a gzip-compressed Data.DebugInfo message, and its error log bytes must
            // contain the marker.
            Data.DebugInfo info = Data.DebugInfo.parseFrom(new GZIPInputStream(new ByteArrayInputStream(body)));
            assertTrue(info.getErrorLog().toStringUtf8().contains("submitted from Setting"));
            // The success toast is posted after the upload completes, so the test idles until it
            // appears.
            Device.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "错误日志已成功上传".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            assertEquals("错误日志已成功上传", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutNetworkTheUserIsToldTheLogCannotBeSubmitted() {
        // Neither Wi-Fi nor mobile is connected, so the submit click shows the toast right away.
        setWifi(false);
        click(R.id.submit_log);
        assertEquals("当前无网络连接，无法上报错误日志", ShadowToast.getTextOfLatestToast());
    }
}
