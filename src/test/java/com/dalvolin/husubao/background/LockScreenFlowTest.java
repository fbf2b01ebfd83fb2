/*
 * Runs the acceleration service over mobile data, then raises the traffic counters between a
 * screen-off and a screen-on six looper minutes later. It waits for notice 3, then checks its
 * consumption text against the rise in mobile bytes. It reopens the notice's intent in
 * LockScreenFlowList and checks the rows and per-app figures there. Per-uid received bytes come
 * from the UidTraffic shadow, and the mobile total comes from ShadowTrafficStats.
 */
package com.dalvolin.husubao.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.ui.LockScreenFlowList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockScreenFlowTest.UidTraffic.class)
public class LockScreenFlowTest {

    /** The system's per-app counters, which Robolectric does not keep (received bytes per uid). */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        /**
         * Shared between the shadow and the test; keys are uids and values are cumulative received
         * bytes.
         */
        static final Map<Integer, Long> RX = new HashMap<Integer, Long>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            Long rx = RX.get(uid);
            // A uid with no entry reports -1, like TrafficStats.UNSUPPORTED.
            return rx == null ? -1 : rx;
        }
    }

    @Test
    public void aScreenOffAndOnWithMobileTrafficPostsTheNoticeWhoseListShowsTheAppsAndTheSaving()
            throws Exception {
        Device.install("com.android.browser", "浏览器", 10701);
        Device.install("com.example.reader", "阅读器", 10702);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSDPA);
        // Baselines at screen-off: 1,000,000 mobile bytes, 500,000 for the browser and 100,000 for
        // the reader.
        ShadowTrafficStats.setMobileRxBytes(1000000);
        UidTraffic.RX.put(10701, 500000L);
        UidTraffic.RX.put(10702, 100000L);
        // The user allowed the app's VPN earlier.
        ShadowVpnService.setPrepareResult(null);
        // The service starts the app and its tunnel; the browser is an accelerated app.
        Robolectric.buildService(HuDalvoLinService.class).create();
        Device.idle();
        assertTrue(HuDalvoLinService.isRunning());

        Context app = Device.app();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.idle();
        // Rises during screen-off: mobile +300,000, browser +150,000, reader +80,000.
        ShadowTrafficStats.setMobileRxBytes(1300000);
        UidTraffic.RX.put(10701, 650000L);
        UidTraffic.RX.put(10702, 180000L);
        // Advances the main looper clock six minutes, running anything due in that span, before
        // the screen comes back on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice may come after several looper passes, so it is polled.
        assertTrue(Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nm).getNotification(3) != null;
            }
        }));
        Notification notice = shadowOf(nm).getNotification(3);
        String text = notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // 300,000 bytes / 1024 ≈ 292.97, shown as "293.0K".
        assertTrue(text, text.contains("消耗293.0K,节省"));

        // The system hands the notice's intent to the screen through a parcel.
        Parcel parcel = Parcel.obtain();
        shadowOf(notice.contentIntent).getSavedIntent().writeToParcel(parcel, 0);
        // Rewinds, so createFromParcel reads what was just written.
        parcel.setDataPosition(0);
        Intent open = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        LockScreenFlowList screen = Robolectric.buildActivity(LockScreenFlowList.class, open).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_app);
        ListAdapter adapter = list.getAdapter();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.text_app_label)).getText().toString());
        }
        // Expects the browser and the reader in install order, then a system row.
        assertEquals("[浏览器, 阅读器, android 系统]", labels.toString());
        View browser = adapter.getView(0, null, list);
        // The browser's rise of 150,000 bytes / 1024 ≈ 146.48, shown as "146.5K" followed by a
        // slash.
        assertEquals("146.5K/", ((TextView) browser.findViewById(R.id.text_consume_traffic)).getText().toString());
        TextView saved = (TextView) browser.findViewById(R.id.text_spare_traffic);
        assertEquals(View.VISIBLE, saved.getVisibility());
        // Only the unit of the saving is checked, not its amount.
        assertTrue(saved.getText().toString(), saved.getText().toString().endsWith("K"));
    }
}
