/*
 * Drives the main page under Robolectric and checks what it shows: the network check on a first
 * launch, the delay score drawn in the ring, the saved-traffic figures, the accel detail list, and
 * the notice that opens the pre-acceleration page. Each test first seeds the shadow package and
 * activity managers, then launches through MainPage.launch. It waits on the main looper with
 * MainPage.idleUntil, judging by the texts the views actually draw. Expected figures are read back
 * from the app's own singletons rather than fixed, and tearDown destroys any service a launch
 * created.
 */
package com.dalvolin.husubao.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AccelApp;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.data.FlowStore;
import com.dalvolin.husubao.manager.FlowNoticeManager;
import com.dalvolin.husubao.nodes.NodeStandIn;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.DelayTestManager;
import com.dalvolin.husubao.ui.MainActivity;
import com.dalvolin.husubao.ui.accel.AccelDetail;
import com.dalvolin.husubao.ui.accel.AccelSecondPageActivity;
import com.dalvolin.husubao.ui.helper.VpnSpeedPolicy;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.StringUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

/** The main page's panels: the first-run check, the delay, the saved traffic, the accel detail. */
@RunWith(RobolectricTestRunner.class)
public class MainPanelsTest {

    /**
     * Package names installed into the shadow package manager; the accel test also reports both as
     * running processes.
     */
    private static final String BROWSER = "com.android.browser";
    private static final String GAME = "com.example.game.racing";

    /**
     * Runs after every test so that a service created by one launch does not carry into the next;
     * MainPage.shutDown also resets the shadow prepare result to null.
     */
    @After
    public void tearDown() {
        MainPage.shutDown();
    }

    /**
     * Registers a package under the given uid in Robolectric's package manager, with the
     * application name set to the package name. The uid is what the saved-traffic test later posts
     * traffic under, so each test uses its own uid.
     */
    private static void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.name = packageName;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        // An app list already running in this process hears of it as the package receiver tells it.
        if (AppListController.getInstance().isInitialized()) {
            AppListController.getInstance().postInstalledApp(new AppEntry2(info.applicationInfo, pm));
        }
    }

    /**
     * Replaces the shadow activity manager's process list with one entry per name, each carrying
     * only its processName. Called with no names, it leaves an empty list.
     */
    private static void running(String... packageNames) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (String name : packageNames) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = name;
            list.add(process);
        }
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(list);
    }

    /**
     * Draws the ring each round until its drawn texts contain "点击加速". It returns false after 20 s
     * of real time instead of throwing, so callers wrap it in assertTrue.
     */
    private static boolean waitForRingReady(final MainActivity main) throws Exception {
        final View ring = main.findViewById(R.id.centerView);
        return MainPage.idleUntil(ring, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainPage.drawnText(ring).contains("点击加速");
            }
        });
    }

    /**
     * Polls without drawing, because only a visibility and a TextView's text are read. The speed
     * panel must be caught showing "开始检查网络" before the ring's label appears, since by then it is
     * gone and traffic_group shows instead.
     */
    @Test
    public void firstRunChecksOnTheSpeedPanelThenShowsTheTrafficPanel() throws Exception {
        MainActivity main = MainPage.launch(false);
        final View speedView = main.findViewById(R.id.speed_view);
        final TextView status = (TextView) main.findViewById(R.id.text_speed);
        assertTrue(MainPage.idleUntil(null, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return speedView.getVisibility() == View.VISIBLE
                        && "开始检查网络".equals(status.getText().toString());
            }
        }));
        assertTrue(waitForRingReady(main));
        assertEquals(View.GONE, speedView.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.traffic_group).getVisibility());
    }

    @Test
    public void delayPanelShowsTheDelayMeasuredFromTheNodes() throws Exception {
        final DelayTestManager.TestResult[] measured = new DelayTestManager.TestResult[1];
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object result) {
                DelayTestManager.TestResult r = (DelayTestManager.TestResult) result;
                if (r.getCause() == DelayTestManager.TestCause.FirstTime
                        || r.getCause() == DelayTestManager.TestCause.NetChange) {
                    measured[0] = r;
                }
            }
        };
        NodeStandIn nodes = NodeStandIn.start("127.0.0.1", "127.0.0.2");
        DelayTestManager.INSTANCE.addObserver(observer);
        try {
            MainActivity main = MainPage.launch(false);
            assertTrue(MainPage.idleUntil(null, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return measured[0] != null;
                }
            }));
            // The measured delay must fall in [0, 8000) and its level below 4.
            assertTrue(measured[0].estimatedDelay >= 0 && measured[0].estimatedDelay < 8000);
            assertTrue(measured[0].level < 4);
            assertTrue(waitForRingReady(main));
            final View ring = main.findViewById(R.id.centerView);
            // The expected ring text is computed with VpnSpeedPolicy.speedFor from the latest
            // result's delay in the VpnClosed state, which matches a launch without consent. The
            // test then waits until the ring draws that exact number.
            final String score = String.valueOf(VpnSpeedPolicy.speedFor(
                    DelayTestManager.INSTANCE.getLastResult().estimatedDelay, VpnSpeedPolicy.VpnState.VpnClosed));
            assertTrue(MainPage.idleUntil(ring, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return MainPage.drawnText(ring).contains(score);
                }
            }));
        } finally {
            DelayTestManager.INSTANCE.deleteObserver(observer);
            nodes.stop();
        }
    }

    @Test
    public void savedTrafficPanelShowsWhatFlowStoreHolds() throws Exception {
        // Uid 10071 ties the browser to the traffic that is posted after the launch.
        install(BROWSER, 10071);
        MainActivity main = MainPage.launch(false);
        assertTrue(waitForRingReady(main));
        // The engine reports what the tunnel saved for the browser's uid.
        AppListController.getInstance().postTraffic(10071, 3 * 1024 * 1024, 1024);
        // Gives the main looper a second to handle the posted traffic before the store is read.
        MainPage.idle(Duration.ofSeconds(1));

        FlowStore store = AppListController.getInstance().getTrafficStats();
        // The check is >= rather than ==, because the store may already hold traffic for today.
        // Here 3 * 1024 * 1024 is 3145728 bytes.
        assertTrue(store.getDayFlow(CalendarUtils.todayLocal()) >= 3 * 1024 * 1024);
        // Expected texts come from the same FlowString formatter, with the argument 2, applied to
        // the store's own figures. The test therefore checks the panel's wiring, not the
        // formatting.
        StringUtils.FlowString today = new StringUtils.FlowString(store.getDayFlow(CalendarUtils.todayLocal()), 2);
        StringUtils.FlowString total = new StringUtils.FlowString(store.getTotalFlow(), 2);
        List<String> drawn = MainPage.drawnText(main.findViewById(R.id.traffic_group));
        // The panel draws each label, then its value, then its unit, so the value and unit are the
        // two drawn texts that follow each label.
        int todayAt = drawn.indexOf("今日节省");
        int totalAt = drawn.indexOf("累计节省");
        assertEquals(today.value, drawn.get(todayAt + 1));
        assertEquals(today.unit, drawn.get(todayAt + 2));
        assertEquals(total.value, drawn.get(totalAt + 1));
        assertEquals(total.unit, drawn.get(totalAt + 2));
    }

    @Test
    public void accelerateButtonOpensAccelDetailListingTheRunningApps() throws Exception {
        // Uids distinct from the saved-traffic test's 10071 keep the two tests' traffic apart.
        install(BROWSER, 10072);
        install(GAME, 10073);
        running(BROWSER, GAME);
        // Consent was given before, so the service opens the tunnel as it starts.
        final MainActivity main = MainPage.launch(true);
        assertTrue(HuDalvoLinService.isRunning());

        final View button = main.findViewById(R.id.accel_detail_button);
        // The detail button's visibility is polled, so nothing needs drawing.
        assertTrue(MainPage.idleUntil(null, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.getVisibility() == View.VISIBLE;
            }
        }));
        // A click starts AccelDetail as a plain start, so it is taken with getNextStartedActivity
        // rather than the for-result queue.
        button.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AccelDetail.class.getName(), next.getComponent().getClassName());
        AccelDetail detail = Robolectric.buildActivity(AccelDetail.class, next).setup().get();
        // Gives the detail screen two seconds to fill its list.
        MainPage.idle(Duration.ofSeconds(2));

        ListView list = (ListView) detail.findViewById(R.id.accel_list);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((AccelApp) list.getAdapter().getItem(i)).getPackageName());
        }
        // The list's order is not part of the check; after sorting, only the set of package names
        // is compared.
        Collections.sort(shown);
        List<String> expected = new ArrayList<String>();
        Collections.addAll(expected, BROWSER, GAME);
        assertEquals(expected, shown);
    }

    @Test
    public void openVpnNoticeOpensThePreAccelerationPage() throws Exception {
        MainPage.launch(false);
        // Notification id 5 is the key used to read the notice back from the shadow
        // NotificationManager.
        FlowNoticeManager.showVpnNotice(5, "网络加速", "加速服务未开启");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getNotification(5);
        assertNotNull(notice);
        // A tap restarts the task with the notice's last intent on top.
        Intent[] saved = shadowOf(notice.contentIntent).getSavedIntents();
        // A notice that carries several intents saves them in order, and the last one is the
        // screen that ends up on top.
        Intent tapped = saved[saved.length - 1];

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // Nothing needs drawing, so no view is passed; awaitStart throws if the page is not asked
        // for within 20 s.
        MainPage.awaitStart(main, AccelSecondPageActivity.class.getName(), null);
        // The extra is used once.
        assertFalse(main.getIntent().hasExtra("open_vpn"));
    }
}
