/*
 * Covers the app's floating windows as FloatWindowController drives them from the foreground
 * package it is told about. The cases are the desktop bubble on the launcher, its tap and its drop
 * on the VPN target, the delay window over a known game while the service runs, and the speed-up
 * toast after the game connects through a node. The tests share process-wide singletons, so the
 * helpers reset what the code caches (the launcher list, the game rules) and each test ends with
 * the app in front. Loopback UDP echo sockets play the nodes.
 */
package com.dalvolin.husubao.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.ui.FloatWindow;
import com.dalvolin.husubao.ui.SpeedupToast;
import com.dalvolin.husubao.utils.UIUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowsTest {

    private static final String LAUNCHER = "com.example.launcher";
    private static final String GAME = "com.example.game.racing";
    /**
     * Each node waits this long before echoing, so any round trip the engine measures is at least
     * 40 ms.
     */
    private static final int NODE_DELAY_MS = 40;

    /**
     * Advances the main looper's clock by the given seconds and runs each task due in that span;
     * idle(0) runs only tasks already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /**
     * Returns the first view of the given type added through that window manager, or null when
     * none is attached.
     */
    private static View addedView(WindowManager windowManager, Class<?> type) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (type.isInstance(view)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Reads a private field declared on the object's own class; a field declared only in a
     * superclass is not found this way and throws.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** On Wi-Fi, with the user's VPN consent given before. */
    private static void onWifi() {
        // A null prepare result makes VpnService.prepare report that consent was already given, so
        // no consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
    }

    /**
     * Installs a game the rules know, as the system's package-added broadcast reports it, and
     * hands the rules' nodes to the engine again (another test may have changed them).
     */
    private static void installGame() {
        PackageManager pm = AppContext.getInstance().getPackageManager();
        PackageInfo info = Device.install(GAME, null, 10123);
        AppListController controller = AppListController.getInstance();
        // Posting the installed app is how the controller learns of it; the game map is then
        // expected to hold the package, as the assertion below checks.
        controller.postInstalledApp(new AppEntry2(info.applicationInfo, pm));
        controller.postRuleSet(controller.getGameRules());
        // idle(0) runs the posted work now without moving the clock.
        idle(0);
        assertNotNull(controller.getGameMap().get(GAME));
    }

    /** Loopback nodes that answer the engine's ping after NODE_DELAY_MS, so the delay is above 0. */
    private static final class SlowNodes {
        private final DatagramSocket[] sockets = new DatagramSocket[2];

        SlowNodes() throws Exception {
            for (int i = 0; i < sockets.length; i++) {
                final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0." + (i + 1), 9000));
                sockets[i] = socket;
                // Each socket gets its own echo thread: receive a packet, wait NODE_DELAY_MS, then
                // send the same packet back to the sender address that receive filled in.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        byte[] buffer = new byte[64];
                        // Once stop closes the socket, receive throws, the catch swallows the
                        // exception, and the closed check ends the loop.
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
                // Daemon threads cannot keep the JVM alive if a test ends without calling stop.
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

    /** The app itself in front at the end: the windows go away for the next test. */
    @After
    public void appInFront() {
        FloatWindowController.INSTANCE.showMessage(AppContext.getInstance().getPackageName());
        // A second of looper time lets the controller remove the windows before the next test
        // starts.
        idle(1);
    }

    /** The launcher in front with the settings' defaults: the bubble is added on the home screen. */
    private static View showBubbleOnHome() throws Exception {
        AppContext app = AppContext.getInstance();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // A ResolveInfo for the HOME intent makes the shadow package manager report LAUNCHER as a
        // home app.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = LAUNCHER;
        launcher.activityInfo.name = LAUNCHER + ".Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        // The launchers are read once per process; this drops a list read before the launcher came.
        Field launchers = UIUtils.HomePackageChecker.class.getDeclaredField("names");
        launchers.setAccessible(true);
        launchers.set(null, null);
        // The faked running task list puts the launcher's home activity on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(LAUNCHER, LAUNCHER + ".Home");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        // The desktop float window is on, on the home screen only.
        assertTrue(AppSettings.getInstance().isShowFloatWindow());
        assertTrue(AppSettings.getInstance().isOnlyDesktopShowFloatWindow());

        // What TopTaskMonitor reports; the window is added with the first traffic value, one
        // poll (3 s) after the start.
        FloatWindowController.INSTANCE.showMessage(LAUNCHER);
        // Four seconds covers the 3 s poll plus a margin.
        idle(4);
        View bubble = addedView(FloatWindowController.INSTANCE.mainWindow.windowManager, DesktopFloatView.class);
        assertNotNull(bubble);
        return bubble;
    }

    /**
     * Dispatches one synthetic event straight to the view; a DOWN and an UP at the same point make
     * a tap.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setLocation(x, y);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void desktopBubbleShowsOnTheHomeScreenItsTapOpensFloatWindowAndADropOpensTheVpnScreen() throws Exception {
        View bubble = showBubbleOnHome();
        touch(bubble, MotionEvent.ACTION_DOWN, 5, 5);
        touch(bubble, MotionEvent.ACTION_UP, 5, 5);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FloatWindow.class.getName(), started.getComponent().getClassName());
        // The default passed is true, so false proves the tap set repair to false explicitly.
        assertFalse(started.getBooleanExtra("repair", true));

        // Dragged onto the drop target, at the bottom centre of the screen, while the service is
        // off: the VPN screen opens.
        DisplayMetrics screen = bubble.getResources().getDisplayMetrics();
        float x = screen.widthPixels / 2f;
        // The drop target sits 96 dp above the bottom edge, centred horizontally; the final MOVE
        // and the UP are sent there.
        float y = screen.heightPixels - UIUtils.dipToPixels(bubble.getContext(), 96);
        touch(bubble, MotionEvent.ACTION_DOWN, 5, 5);
        // The first move away from the start point begins the drag, which shows the drop target.
        touch(bubble, MotionEvent.ACTION_MOVE, 200, 300);
        assertTrue(FloatWindowManager.isShowing());
        touch(bubble, MotionEvent.ACTION_MOVE, x, y);
        touch(bubble, MotionEvent.ACTION_UP, x, y);
        assertFalse(FloatWindowManager.isShowing());
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FloatWindow.class.getName(), started.getComponent().getClassName());
        // The default passed is false, so true proves the drop asked to open the VPN screen.
        assertTrue(started.getBooleanExtra("openVpn", false));

        // The app itself in front: the desktop-only bubble goes away.
        FloatWindowController.INSTANCE.showMessage(AppContext.getInstance().getPackageName());
        idle(1);
        assertNull(addedView(FloatWindowController.INSTANCE.mainWindow.windowManager, DesktopFloatView.class));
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
            // Waits through Device.runUntil until the delay window reports it is added, which
            // gives the engine time to reach the nodes.
            Device.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return window.isAdded();
                }
            });
            View delayView = window.getView().findViewById(R.id.floatWindowdDelayView);
            // The delay view's private fields are read by reflection; the lower bound follows from
            // each node's 40 ms wait, and 500 ms is an upper bound for a loopback round trip.
            int delay = (Integer) field(delayView, "delay");
            assertTrue("delay " + delay, delay >= NODE_DELAY_MS && delay < 500);
            // The shown value is the delay as plain digits, e.g. 43 shows as '43' with the unit
            // 'ms'.
            assertEquals(String.valueOf(delay), field(delayView, "valueText"));
            assertEquals("ms", field(delayView, "unitText"));

            // A tap shows the close button; closing asks first, and the confirm turns the game
            // window off in the settings.
            touch(window.getView(), MotionEvent.ACTION_DOWN, 5, 5);
            touch(window.getView(), MotionEvent.ACTION_UP, 5, 5);
            View close = window.getView().findViewById(R.id.image_close);
            assertEquals(View.VISIBLE, close.getVisibility());
            close.performClick();
            View confirm = null;
            // The confirm dialog is a separate view in the same window manager; the last view that
            // holds button_confirm is used.
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(window.windowManager)).getViews()) {
                if (view.findViewById(R.id.button_confirm) != null) {
                    confirm = view.findViewById(R.id.button_confirm);
                }
            }
            confirm.performClick();
            assertFalse(window.isAdded());
            assertFalse(AppSettings.getInstance().isShowFloatWindowGame());
        } finally {
            // Stopping the nodes frees port 9000, and destroying the service ends the engine, even
            // when an assertion above fails.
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
            final View[] toast = new View[1];
            // The toast view's class is SpeedupToast or a class nested in it, so the match is on
            // the class-name prefix.
            Device.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
                        if (view.getClass().getName().startsWith(SpeedupToast.class.getName())) {
                            toast[0] = view;
                        }
                    }
                    return toast[0] != null;
                }
            });
            // The game's entry must name the node it connected through.
            assertFalse(AppListController.getInstance().getGameMap().get(GAME).getNetNode().isEmpty());

            // Frame by frame the toast plays its animation, then takes itself away.
            Canvas canvas = new Canvas(Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888));
            // Each round draws a frame and moves the clock 20 ms, for at most 400 frames (8 s),
            // stopping once the toast has detached itself.
            for (int i = 0; i < 400 && toast[0].isAttachedToWindow(); i++) {
                toast[0].draw(canvas);
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            }
            assertFalse(toast[0].isAttachedToWindow());
        } finally {
            nodes.stop();
            service.destroy();
        }
    }
}
