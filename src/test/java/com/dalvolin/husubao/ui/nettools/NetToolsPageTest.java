/*
 * Opens MainActivity's net tools page through its tab and drives that page's view. The speed test
 * runs against a SpeedTestServer on this machine, and the network repair runs against NodeStandIn
 * nodes. Waits go through Device.runUntil and Device.idle, and results are read from the
 * SpeedTestHistory and NetRepairRecordStore singletons. Counts are taken at the start of a test,
 * so records left by earlier tests do not matter, and the server is closed after each test.
 */
package com.dalvolin.husubao.ui.nettools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.SpeedTestHistory;
import com.dalvolin.husubao.data.SpeedTestHistory.SpeedTestRecord;
import com.dalvolin.husubao.nodes.NodeStandIn;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.ui.MainActivity;
import com.dalvolin.husubao.ui.main.NetToolsFragment;
import com.dalvolin.husubao.ui.netrepair.NetRepairHistoryActivity;
import com.dalvolin.husubao.ui.netrepair.NetRepairRecord;
import com.dalvolin.husubao.ui.netrepair.NetRepairRecordStore;
import com.dalvolin.husubao.ui.netrepair.SignalQualityDialog;
import com.dalvolin.husubao.ui.speedtest.ActivitySpeedTestHistory;
import com.dalvolin.husubao.ui.speedtest.FragmentSpeedTest;
import com.dalvolin.husubao.ui.speedtest.SpeedTestDetailsActivity;
import com.dalvolin.husubao.ui.speedtest.SpeedTestTask;
import com.dalvolin.standin.SpeedTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** MainActivity's second page: the speed test and the network repair with their histories. */
@RunWith(RobolectricTestRunner.class)
public class NetToolsPageTest {

    /**
     * 1 << 20 is 1048576 bytes per second.
     */
    private static final int RATE = 1 << 20;

    private SpeedTestServer server;
    private MainActivity main;
    private View page;

    /**
     * The app list controller is initialized before MainActivity is built. After the tab click,
     * idling the main looper lets the fragment attach, and page becomes the NetToolsFragment's
     * root view.
     */
    @Before
    public void openNetToolsPage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        AppListController.getInstance().init(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.velocity_frag2_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NetToolsFragment) page = f.getView();
        }
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.close();
    }

    /**
     * Holds when the latest dialog is showing and differs from the previous one. With null as the
     * previous dialog, any showing dialog counts.
     */
    private static Callable<Boolean> dialogShownAfter(final Dialog previous) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog != previous && dialog.isShowing();
            }
        };
    }

    /** Points the speed test at a stand-in on this machine streaming at the given rate. */
    private void serveAt(int bytesPerSecond) throws Exception {
        // The previous server is closed first so that only one stream runs. Port 0 lets the server
        // pick a free port, which getPort then reports, and the single-entry server list makes the
        // test use only this server.
        if (server != null) server.close();
        server = new SpeedTestServer(0, bytesPerSecond);
        FragmentSpeedTest.setServers(Collections.singletonList(
                new SpeedTestTask.TestServer("127.0.0.1", server.getPort(), SpeedTestServer.PATH)));
    }

    /** Taps the dial's centre button and returns the record the details screen shows. */
    private SpeedTestRecord runSpeedTest() throws Exception {
        // peekNextStartedActivity leaves the request queued, so getNextStartedActivity can take it
        // once the wait ends.
        page.findViewById(R.id.speedtest_meterring_center_button).performClick();
        Device.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(SpeedTestDetailsActivity.class.getName(), details.getComponent().getClassName());
        SpeedTestDetailsActivity shown = Robolectric.buildActivity(SpeedTestDetailsActivity.class, details).setup().get();
        SpeedTestRecord record = (SpeedTestRecord) details.getSerializableExtra("speedtestData");
        // The details screen shows the speed shifted right by 10 bits: 1048576 B/s is shown as
        // "1024KB/s".
        assertEquals((record.speed >> 10) + "KB/s", ((TextView) shown.findViewById(R.id.speed_value)).getText().toString());
        return record;
    }

    @Test
    public void speedTestMeasuresTheStreamKeepsItAndReportsAServerDown() throws Exception {
        int count = SpeedTestHistory.INSTANCE.getTotalCount();
        serveAt(RATE);
        SpeedTestRecord slow = runSpeedTest();
        serveAt(2 * RATE);
        SpeedTestRecord fast = runSpeedTest();
        // The speed is the bytes read over the time taken, so it follows the rate streamed at.
        assertTrue(slow.speed + " B/s", slow.speed > RATE * 0.6 && slow.speed < RATE * 1.6);
        // The doubled rate must give more than 1.4 times the slow speed.
        assertTrue(fast.speed + " B/s", fast.speed > slow.speed * 1.4);
        // Exactly two records were added, one for each successful run.
        assertEquals(count + 2, SpeedTestHistory.INSTANCE.getTotalCount());

        // Sharing goes through the share service; a completed share closes the details.
        SpeedTestDetailsActivity details = Robolectric.buildActivity(SpeedTestDetailsActivity.class,
                new Intent().putExtra("speedtestData", fast)).setup().get();
        details.findViewById(R.id.share_weixin).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(details).getNextStartedActivity().getAction());
        assertTrue(details.isFinishing());

        // With the server closed the connection fails. A dialog must appear, no details screen may
        // start, and the history count must stay at two more than at the start.
        server.close();
        page.findViewById(R.id.speedtest_meterring_center_button).performClick();
        Device.runUntil(dialogShownAfter(null));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_mess);
        assertEquals("无法连接测速服务器，请稍后再试。", message.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(count + 2, SpeedTestHistory.INSTANCE.getTotalCount());

        // The history button on the speed-test tab opens its history, newest first.
        page.findViewById(R.id.netrepair_history_button).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        ListView list = (ListView) Robolectric.buildActivity(ActivitySpeedTestHistory.class, history).setup().get()
                .findViewById(R.id.netrepair_history_list);
        // Newest first means the fast run is item 0 and the slow run item 1.
        assertEquals(fast.time, ((SpeedTestRecord) list.getAdapter().getItem(0)).time);
        assertEquals(slow.time, ((SpeedTestRecord) list.getAdapter().getItem(1)).time);
    }

    @Test
    public void confirmingThe3GWarningRunsTheTest() throws Exception {
        // Wi-Fi is removed and a connected UMTS network is made active, and then NetManager is
        // told the connectivity changed so it picks up the mobile network.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        NetManager.instance.onConnectivityChange();
        serveAt(RATE);

        page.findViewById(R.id.speedtest_meterring_center_button).performClick();
        Device.runUntil(dialogShownAfter(null));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("测速将耗费少许流量，是否继续？", ((TextView) warning.findViewById(R.id.text_mess)).getText().toString());
        warning.findViewById(R.id.button_confirm).performClick();
        // An abort while the test checks its environment starts no test.
        page.findViewById(R.id.speedtest_button_abort).performClick();
        final TextView progress = (TextView) page.findViewById(R.id.speedtest_text_progress);
        // Polls for two seconds of real time, so that a test the abort failed to stop would have
        // time to show its progress.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Device.idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
        // Confirmed within the hour, the next start runs without asking.
        page.findViewById(R.id.speedtest_meterring_center_button).performClick();
        Device.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Progress text that starts with "正在" shows that the test is now running.
                return progress.getText().toString().startsWith("正在");
            }
        });
        page.findViewById(R.id.speedtest_button_abort).performClick();
        Device.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
    }

    /**
     * MainPage.tapCentre is package-private in ui.main, so this class sends its own down and up
     * pair, with zero times, to the centre of the repair ring.
     */
    private void tapRepairButton() {
        View ring = page.findViewById(R.id.netrepair_swift_view);
        float x = ring.getWidth() / 2f;
        float y = ring.getHeight() / 2f;
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Counts the records in NetRepairRecordStore, for use as a runUntil condition.
     */
    private static Callable<Boolean> recordCountIs(final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return NetRepairRecordStore.INSTANCE.getCount() == count;
            }
        };
    }

    /**
     * Takes the last element of the store's list as the latest repair; on an empty store the get
     * call throws.
     */
    private static NetRepairRecord lastRepair() {
        List<NetRepairRecord> records = NetRepairRecordStore.INSTANCE.toList();
        return records.get(records.size() - 1);
    }

    @Test
    public void repairSucceedsWithTheNodesUpAndFallsThroughToDiagnosisWithThemDown() throws Exception {
        int count = NetRepairRecordStore.INSTANCE.getCount();
        // Switches the page to the repair tab and gives the main looper 100 ms to show it.
        page.findViewById(R.id.netrepairButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);

        NodeStandIn nodes = NodeStandIn.start("127.0.0.1", "127.0.0.2");
        try {
            tapRepairButton();
            // Waits until exactly one new record exists; the nodes are stopped in finally even if
            // the wait throws.
            Device.runUntil(recordCountIs(count + 1));
        } finally {
            nodes.stop();
        }
        Dialog good = ShadowDialog.getLatestDialog();
        // With the nodes answering, the repair ends in a SignalQualityDialog and a success record.
        assertTrue(good instanceof SignalQualityDialog && good.isShowing());
        assertEquals(NetRepairRecord.STATE_SUCCESS, lastRepair().state);
        good.findViewById(R.id.button_close).performClick();

        // With no node answering, the probe scores 0 and the Wi-Fi diagnosis asks what to do.
        tapRepairButton();
        // The dialog shown earlier is passed in so that the closed quality dialog is not taken for
        // the new one.
        Device.runUntil(dialogShownAfter(good));
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) choice.findViewById(R.id.text_mess)).getText().toString().contains("移动数据"));
        // Cancelling the diagnosis choice ends the repair, which is stored as the second new
        // record, marked failed.
        choice.findViewById(R.id.button_cancel).performClick();
        Device.runUntil(recordCountIs(count + 2));
        assertEquals(NetRepairRecord.STATE_FAILED, lastRepair().state);

        // With the repair tab checked the history button shows and opens the repair history,
        // newest first.
        View historyButton = page.findViewById(R.id.netrepair_history_button);
        assertEquals(View.VISIBLE, historyButton.getVisibility());
        historyButton.performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(NetRepairHistoryActivity.class.getName(), history.getComponent().getClassName());
        ListView list = (ListView) Robolectric.buildActivity(NetRepairHistoryActivity.class, history).setup().get()
                .findViewById(R.id.netrepair_history_list);
        // The history lists the failed repair first and the successful one second.
        assertEquals(NetRepairRecord.STATE_FAILED, ((NetRepairRecord) list.getAdapter().getItem(0)).state);
        assertEquals(NetRepairRecord.STATE_SUCCESS, ((NetRepairRecord) list.getAdapter().getItem(1)).state);
    }

    @Test
    public void aRepairRestartedDuringTheProbeRunsOn() throws Exception {
        // Selects the repair tab before the ring is tapped.
        page.findViewById(R.id.netrepairButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // No node answers, so the probe waits its full 8 s.
        tapRepairButton();
        final TextView status = (TextView) page.findViewById(R.id.velocity_frg3_netlink_tv);
        Device.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "正在测试网络连通性".equals(status.getText().toString());
            }
        });
        // Cancels while the probe waits, then taps again at once. The second run still reaches the
        // mobile-data choice, since no node answers.
        page.findViewById(R.id.velocity_frg3_netlink_cancel).performClick();
        tapRepairButton();
        Device.runUntil(dialogShownAfter(null));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_mess);
        assertTrue(message.getText().toString().contains("移动数据"));
    }
}
