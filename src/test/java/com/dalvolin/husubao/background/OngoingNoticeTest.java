/*
 * Checks that the ongoing notice follows the acceleration state. With the stay-in-bar setting on
 * and the VPN allowed, creating the service shows the accelerating line. Manual mode shows the
 * tap-to-start line, and startVpn brings the accelerating line back. Each check inflates the
 * notice's RemoteViews to read the state text, after idling the looper so updates are applied.
 */
package com.dalvolin.husubao.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.ui.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)

public class OngoingNoticeTest {

    private static Notification ongoing() {
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null if no notice is posted under that id, and callers then fail with a
        // NullPointerException.
        return shadowOf(nm).getNotification(20140526);
    }

    private static String stateLine() {
        // apply inflates the RemoteViews into real views, so the TextView's text can be read.
        return ((TextView) ongoing().contentView.apply(Device.app(), null).findViewById(R.id.text_state))
                .getText().toString();
    }

    @Test
    public void theOngoingNoticeFollowsAccelerationOnAndOff() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        AppSettings.getInstance().setStayNoticeBar(true);

        // The user allowed the app's VPN earlier.
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildService(HuDalvoLinService.class).create();
        Device.idle();
        assertEquals("正在为您加速", stateLine());
        // Tapping the notice opens AppStart.
        assertEquals(AppStart.class.getName(),
                shadowOf(ongoing().contentIntent).getSavedIntent().getComponent().getClassName());

        HuDalvoLinService.setMode(HuDalvoLinService.VpnMode.Manual);
        Device.idle();
        // The notice stays posted in Manual mode; only its state line changes.
        assertEquals("点击开启加速省流量", stateLine());

        HuDalvoLinService.startVpn();
        Device.idle();
        assertEquals("正在为您加速", stateLine());
    }
}
