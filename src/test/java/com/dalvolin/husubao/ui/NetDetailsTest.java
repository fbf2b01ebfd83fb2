/*
 * Tests the network details screen as it is reached from the main screen's net-tools tab. Each
 * test first seeds the shadowed connectivity, Wi-Fi or telephony state and has NetManager read it
 * again. It then opens the screen with the exact Intent the main screen started, and reads the
 * current-type label and the list rows. The mobile test posts a Runnable that supplies a signal
 * strength once the screen has registered its phone listener. A final swipe check shows that a
 * rightward drag finishes the screen.
 */
package com.dalvolin.husubao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.thread.NetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetDetailsTest {

    /**
     * All system services in these tests are fetched from this application context, so the shadows
     * the tests seed are the ones the screen reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Connects the given network type (or none, for -1) and lets NetManager read it again. */
    private void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives both Wi-Fi and mobile a NetworkInfo; only the requested type is CONNECTED. Mobile
        // gets subtype LTE and Wi-Fi gets 0. For example, type -1 leaves both DISCONNECTED.
        for (int t : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean up = t == type;
            shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, t,
                    t == ConnectivityManager.TYPE_MOBILE ? TelephonyManager.NETWORK_TYPE_LTE : 0, true,
                    up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        // A negative type sets no active network, which the screen shows as not connected.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : cm.getNetworkInfo(type));
        NetManager.getInstance().onConnectivityChange();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as the user does: the net tools page's detail button on the main screen. */
    private ActivityController<NetDetailsActivity> openFromMain(Runnable afterRegistering) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The idle after the tab click lets the tab change run before the detail button is
        // clicked.
        main.findViewById(R.id.velocity_frag2_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.netrepair_detail_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NetDetailsActivity.class.getName(), next.getComponent().getClassName());
        if (afterRegistering != null) {
            // Runs right after onCreate, once the screen listens to the phone.
            new Handler(Looper.getMainLooper()).post(afterRegistering);
        }
        // Built with the Intent captured from the main screen, so the screen gets whatever extras
        // the main screen put on it.
        return Robolectric.buildActivity(NetDetailsActivity.class, next).setup();
    }

    /**
     * Reads every adapter item as a String; an item of another type would throw ClassCastException
     * here.
     */
    private static List<String> rows(NetDetailsActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.netdetail_list)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    private static String netType(NetDetailsActivity screen) {
        return ((TextView) screen.findViewById(R.id.netdetai_current_nettype)).getText().toString();
    }

    @Test
    public void onWifiTheScreenShowsTheWifiRowsAndASwipeClosesIt() {
        // These four values surface as rows; for example, RSSI -61 is shown as "-61dBm" and link
        // speed 72 as "72Mbps".
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setRssi(-61);
        shadowOf(info).setLinkSpeed(72);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        connect(ConnectivityManager.TYPE_WIFI);

        NetDetailsActivity screen = openFromMain(null).get();
        assertEquals("当前网络: WiFi", netType(screen));
        List<String> rows = rows(screen);
        // The row list is the failure message, so a failed check prints every row the screen
        // built.
        assertTrue(rows.toString(), rows.contains("SSID: HomeNet"));
        assertTrue(rows.toString(), rows.contains("信号强度: -61dBm"));
        assertTrue(rows.toString(), rows.contains("最大连接速率: 72Mbps"));

        // A down at x=20 followed 100 ms later by a move to x=700 is a 680 px rightward drag; the
        // down alone leaves the screen open, and the move finishes it.
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        assertFalse(screen.isFinishing());
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 700, 320, 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void onMobileTheScreenShowsTheOperatorAndType() {
        final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Operator name, network type LTE and data state CONNECTED are each checked as a row
        // below.
        shadowOf(tm).setNetworkOperatorName("中国移动");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
        connect(ConnectivityManager.TYPE_MOBILE);

        // The system hands a new listener the current signal strength.
        NetDetailsActivity screen = openFromMain(new Runnable() {
            @Override
            public void run() {
                shadowOf(tm).setSignalStrength(new SignalStrength());
            }
        }).get();
        assertEquals("当前网络: 4G", netType(screen));
        List<String> rows = rows(screen);
        assertTrue(rows.toString(), rows.contains("网络运营商: 中国移动"));
        assertTrue(rows.toString(), rows.contains("网络类型: LTE"));
        assertTrue(rows.toString(), rows.contains("数据状态: 已连接"));
    }

    @Test
    public void withoutNetworkTheScreenSaysItIsNotConnected() {
        // -1 clears both networks and sets no active network.
        connect(-1);

        NetDetailsActivity screen = openFromMain(null).get();
        assertEquals("当前网络: 未连接", netType(screen));
        assertTrue(rows(screen).contains("数据状态: 未连接"));
    }
}
