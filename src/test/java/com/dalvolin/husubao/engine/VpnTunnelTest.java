/*
 * Tests that creating HuDalvoLinService, with VPN consent already given, opens a tunnel and
 * announces VpnConnected on EventBus. It also checks that the tunnel's descriptor reaches the
 * engine, and that switching to Manual mode announces VpnDisconnected with the connected seconds
 * counted. An observer records every EventBus event. The observer and the service are torn down in
 * finally, so a failed assertion does not leave them registered.
 */
package com.dalvolin.husubao.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.utils.VPNJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {

    @Test
    public void theServiceOpensTheTunnelForTheEngineAndCountsItsSeconds() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        final List<Object> events = new ArrayList<Object>();
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object event) {
                events.add(event);
            }
        };
        EventBus.addObserver(observer);
        ServiceController<HuDalvoLinService> service = Robolectric.buildService(HuDalvoLinService.class);
        try {
            // The user gave the VPN consent before.
            ShadowVpnService.setPrepareResult(null);
            service.create();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(HuDalvoLinService.isRunning());
            assertTrue(events.contains(EventBus.EventType.VpnConnected));
            // The engine thread gets the tunnel's descriptor through the sender.
            final Field engineFd = VPNJni.class.getDeclaredField("vpnFd");
            engineFd.setAccessible(true);
            assertTrue(Device.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return engineFd.getInt(null) == ShadowVpnBuilder.established.getFd();
                }
            }));

            // Exactly five seconds of looper time pass while connected, so the counter must read 5
            // after the mode change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            HuDalvoLinService.setMode(HuDalvoLinService.VpnMode.Manual);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(events.contains(EventBus.EventType.VpnDisconnected));
            assertEquals(5, HuDalvoLinService.getConnectedSeconds());
        } finally {
            EventBus.removeObserver(observer);
            service.destroy();
        }
    }
}
