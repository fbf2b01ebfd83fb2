package com.dalvolin.husubao.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.ui.FloatWindow;
import com.dalvolin.husubao.utils.UIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowsTest {

    private static final String LAUNCHER = "com.example.launcher";
    private static final String GAME = "com.example.game.racing";
    private static final int NODE_DELAY_MS = 40;

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** Runs the main looper, its clock kept in step with real time, until done or 30 s passed. */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.call());
    }

    private static View addedView(WindowManager windowManager, Class<?> type) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (type.isInstance(view)) {
                return view;
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** On Wi-Fi, with the user's VPN consent given before. */
    private static void onWifi() {
        ShadowVpnService.setPrepareResult(null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        NetManager.getInstance().onConnectivityChange();
        idle(0);
    }

    /** Installs a game the rules know, as the system's package-added broadcast reports it. */
    private static void installGame() {
        PackageManager pm = AppContext.getInstance().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        info.applicationInfo.uid = 10123;
        shadowOf(pm).installPackage(info);
        AppListController controller = AppListController.getInstance();
        controller.postInstalledApp(new AppEntry2(info.applicationInfo, pm));
        idle(0);
        assertNotNull(controller.getGameMap().get(GAME));
    }

    /** Loopback nodes that answer the engine's ping after NODE_DELAY_MS. */
    private static final class SlowNodes {
        private final DatagramSocket[] sockets = new DatagramSocket[2];

        SlowNodes() throws Exception {
            for (int i = 0; i < sockets.length; i++) {
                final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0." + (i + 1), 9000));
                sockets[i] = socket;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        byte[] buffer = new byte[64];
                        while (!socket.isClosed()) {
                            try {
                                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                                socket.receive(packet);
                                Thread.sleep(NODE_DELAY_MS);
                                socket.send(packet);
                            } catch (Exception e) {
                                // closed
                            }
                        }
                    }
                };
                thread.setDaemon(true);
                thread.start();
            }
        }

        void stop() {
            for (DatagramSocket socket : sockets) {
                socket.close();
            }
        }
    }

    @Test
    public void desktopBubbleShowsOnTheHomeScreenAndItsTapOpensFloatWindow() throws Exception {
        AppContext app = AppContext.getInstance();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = LAUNCHER;
        launcher.activityInfo.name = LAUNCHER + ".Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        // The launchers are read once per process; this drops a list read before the launcher came.
        Field launchers = UIUtils.HomePackageChecker.class.getDeclaredField("names");
        launchers.setAccessible(true);
        launchers.set(null, null);
        // The settings' defaults: the desktop float window is on, on the home screen only.
        assertTrue(AppSettings.getInstance().isShowFloatWindow());
        assertTrue(AppSettings.getInstance().isOnlyDesktopShowFloatWindow());

        FloatWindowController controller = FloatWindowController.INSTANCE;
        controller.showMessage(LAUNCHER);
        // The window is added with the first traffic value, one poll (3 s) after the start.
        idle(4);
        View bubble = addedView(controller.mainWindow.windowManager, DesktopFloatView.class);
        assertNotNull(bubble);

        long now = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FloatWindow.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("repair", true));

        // The app itself in front: the desktop-only bubble goes away.
        controller.showMessage(app.getPackageName());
        idle(1);
        assertNull(addedView(controller.mainWindow.windowManager, DesktopFloatView.class));
    }

    @Test
    public void aGameInFrontWithAccelerationOnShowsTheEnginesDelay() throws Exception {
        onWifi();
        SlowNodes nodes = new SlowNodes();
        ServiceController<HuDalvoLinService> service = Robolectric.buildService(HuDalvoLinService.class);
        try {
            // The service opens the tunnel and boots the engine on the rules' loopback nodes.
            service.create();
            installGame();
            assertTrue(HuDalvoLinService.isRunning());

            final FloatWindowController.DelayFloatWindow window = FloatWindowController.INSTANCE.delayWindow;
            // What TopTaskMonitor reports every 2 s while the game is in front.
            FloatWindowController.INSTANCE.showMessage(GAME);
            runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return window.isAdded();
                }
            });
            View delayView = window.getView().findViewById(R.id.floatWindowdDelayView);
            int delay = (Integer) field(delayView, "delay");
            assertTrue("delay " + delay, delay >= NODE_DELAY_MS && delay < 500);
            assertEquals(String.valueOf(delay), field(delayView, "valueText"));
            assertEquals("ms", field(delayView, "unitText"));

            // A tap shows the close button; closing asks first, and the confirm turns the game
            // window off in the settings.
            long now = SystemClock.uptimeMillis();
            window.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            window.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
            View close = window.getView().findViewById(R.id.image_close);
            assertEquals(View.VISIBLE, close.getVisibility());
            close.performClick();
            View confirm = null;
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(window.windowManager)).getViews()) {
                if (view.findViewById(R.id.button_confirm) != null) {
                    confirm = view.findViewById(R.id.button_confirm);
                }
            }
            confirm.performClick();
            assertFalse(window.isAdded());
            assertFalse(AppSettings.getInstance().isShowFloatWindowGame());
        } finally {
            nodes.stop();
            service.destroy();
        }
    }

    @Test
    public void aGameThatConnectedThroughANodeGetsTheSpeedUpToast() throws Exception {
        onWifi();
        SlowNodes nodes = new SlowNodes();
        ServiceController<HuDalvoLinService> service = Robolectric.buildService(HuDalvoLinService.class);
        try {
            service.create();
            installGame();
            // What TopTaskMonitor reports when the game comes to the front.
            AppListController.getInstance().postCompress(GAME, 1);
            final WindowManager windowManager = (WindowManager) AppContext.getInstance().getSystemService(Context.WINDOW_SERVICE);
            runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
                        if (view.getClass().getName().startsWith("com.dalvolin.husubao.ui.SpeedupToast")) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            assertTrue(!AppListController.getInstance().getGameMap().get(GAME).getNetNode().isEmpty());
        } finally {
            nodes.stop();
            service.destroy();
        }
    }
}
