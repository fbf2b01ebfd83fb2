/*
 * Robolectric tests that drive the floating panel activity through its VPN switch, repair button
 * and Wi-Fi tile, and that check the float-permission dialog. Every test starts on Wi-Fi with an
 * observer on EventBus that appends each posted event to a shared list. Tests clear that list just
 * before the step they measure, so counts reflect only that step. The VPN tests go through
 * clickSwitchAndConsent, which clicks the switch, checks that the consent request carries
 * VpnStarter's request code, then answers it with RESULT_OK.
 */
package com.dalvolin.husubao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.nodes.NodeStandIn;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.ui.accel.AccelDetail;
import com.dalvolin.husubao.ui.dialog.FloatPermissionDialog;
import com.dalvolin.husubao.ui.helper.VpnStarter;
import com.dalvolin.husubao.ui.netrepair.SignalQualityDialog;
import com.dalvolin.husubao.ui.view.FloatwindowVpnSwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowPanelTest {

    /**
     * Filled by the observer below with every EventBus event while a test runs;
     * Collections.frequency on it counts how often one event type was posted since the last
     * clear().
     */
    private final List<Object> events = new ArrayList<Object>();
    private final Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object event) {
            events.add(event);
        }
    };

    /**
     * Advances the main looper's clock by one second, running every posted or delayed task due in
     * that window, so handlers queued by a click or a connectivity change run before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * The observer is added only after the Wi-Fi connection has been idled through, so events
     * caused by connecting are never recorded.
     */
    @Before
    public void onWifi() {
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        idle();
        EventBus.addObserver(observer);
    }

    /**
     * EventBus is reached through static calls, so an observer left registered would keep filling
     * this instance's list during later tests.
     */
    @After
    public void removeObserver() {
        EventBus.removeObserver(observer);
    }

    /** Clicks the VPN switch and gives the system's consent the start asks for. */
    private static void clickSwitchAndConsent(Activity window) {
        window.findViewById(R.id.vpnswitch).performClick();
        // Reads the activity the switch started for a result; if the switch asked for no consent
        // this is null and the next line fails with a NullPointerException.
        ShadowActivity.IntentForResult consent = shadowOf(window).getNextStartedActivityForResult();
        assertEquals(VpnStarter.VPN_REQUEST_CODE, consent.requestCode);
        // The user agrees; from now on the system needs no consent.
        ShadowVpnService.setPrepareResult(null);
        // Hands the consent intent back with RESULT_OK, as the system dialog would, and idles so
        // the start it triggers completes.
        shadowOf(window).receiveResult(consent.intent, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void vpnSwitchStartsAccelerationOnceAndCloseStopsIt() {
        // The service is built outside the try block and destroyed in finally, so it is torn down
        // even when an assertion fails.
        ServiceController<HuDalvoLinService> service = Robolectric.buildService(HuDalvoLinService.class);
        try {
            // Without the user's consent yet, the service opens no tunnel.
            service.create();
            idle();
            assertFalse(HuDalvoLinService.isRunning());
            // Cleared after create() so that the VpnConnected count below includes only the
            // connect caused by the switch.
            events.clear();

            FloatWindow window = Robolectric.buildActivity(FloatWindow.class).setup().get();
            FloatwindowVpnSwitchView vpnSwitch = (FloatwindowVpnSwitchView) window.findViewById(R.id.vpnswitch);
            View close = window.findViewById(R.id.image_close);
            clickSwitchAndConsent(window);
            assertTrue(HuDalvoLinService.isRunning());
            // Exactly one VpnConnected shows that the consent path started acceleration once and
            // did not repeat it.
            assertEquals(1, Collections.frequency(events, EventBus.EventType.VpnConnected));
            assertTrue(vpnSwitch.isOn());
            assertEquals(View.VISIBLE, close.getVisibility());

            // While the service runs the switch opens the acceleration details.
            vpnSwitch.performClick();
            Intent next = shadowOf(window).getNextStartedActivity();
            assertEquals(AccelDetail.class.getName(), next.getComponent().getClassName());

            // The idle after the click lets the stop finish before isRunning(), the events and the
            // switch state are checked.
            close.performClick();
            idle();
            assertFalse(HuDalvoLinService.isRunning());
            // Only the presence of VpnDisconnected is checked, not how many times it was posted.
            assertTrue(events.contains(EventBus.EventType.VpnDisconnected));
            assertTrue(vpnSwitch.isOff());
            assertEquals(View.GONE, close.getVisibility());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void aStartThatFailsIsTriedOnce() {
        // No service to open the tunnel in.
        assertNull(HuDalvoLinService.getInstance());
        FloatWindow window = Robolectric.buildActivity(FloatWindow.class).setup().get();
        // Cleared after the panel is set up, so events posted while it was being built are not
        // counted.
        events.clear();
        clickSwitchAndConsent(window);
        // A count of exactly one shows that the failed start is reported once and not retried; the
        // switch falls back to off.
        assertEquals(1, Collections.frequency(events, EventBus.EventType.TryToStartVPNFailed));
        assertTrue(((FloatwindowVpnSwitchView) window.findViewById(R.id.vpnswitch)).isOff());
    }

    @Test
    public void repairRunsToAResult() throws Exception {
        AppListController.getInstance().init(0);
        FloatWindow window = Robolectric.buildActivity(FloatWindow.class).setup().get();
        // Started with two loopback addresses; stopped in finally so they are shut down even if
        // the wait below times out.
        NodeStandIn nodes = NodeStandIn.start("127.0.0.1", "127.0.0.2");
        try {
            window.findViewById(R.id.text_repair).performClick();
            assertEquals(View.VISIBLE, window.findViewById(R.id.repair_group).getVisibility());
            // Repair work runs off the main thread, so the loop uses a real-time 30 s deadline.
            // Each pass advances the looper 100 ms and sleeps 20 ms so that background threads
            // progress and their posted results run. It ends as soon as any dialog is shown.
            long end = System.currentTimeMillis() + 30000;
            while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        } finally {
            nodes.stop();
        }
        // The nodes answer, so the repair ends with the "network is fine" dialog.
        Dialog result = ShadowDialog.getLatestDialog();
        // The instanceof check also fails cleanly when no dialog appeared before the deadline,
        // since null is not an instance.
        assertTrue(result instanceof SignalQualityDialog && result.isShowing());
        // Cancelling the dialog and idling lets the panel react, which hides the repair group.
        result.cancel();
        idle();
        assertEquals(View.GONE, window.findViewById(R.id.repair_group).getVisibility());
    }

    @Test
    public void wifiTileSwitchesWifiThroughNetManager() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned on through the shadowed system service first, so the tile's click has
        // something to switch off.
        wifi.setWifiEnabled(true);
        FloatWindow window = Robolectric.buildActivity(FloatWindow.class).setup().get();
        TextView tile = (TextView) window.findViewById(R.id.text_wifi);
        tile.performClick();
        assertFalse(wifi.isWifiEnabled());
        // The tile is disabled right after the click, blocking repeated taps until the outcome
        // check runs.
        assertFalse(tile.isEnabled());
        // The outcome is checked 2 s later, which gives the tile back.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(tile.isEnabled());
        assertEquals(window.getResources().getColor(R.color.color_wsds_4), tile.getCurrentTextColor());
    }

    @Test
    public void permissionDialogOpensTheAppDetails() {
        // The dialog is shown over a real activity; MainActivity serves as its host context.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FloatPermissionDialog dialog = new FloatPermissionDialog(main);
        dialog.show();
        dialog.findViewById(R.id.miui_float_seting).performClick();
        assertFalse(dialog.isShowing());
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        // The settings intent targets the app's own package through a package: URI.
        assertEquals("package:com.dalvolin.husubao", details.getDataString());
    }
}
