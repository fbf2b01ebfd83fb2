package com.dalvolin.husubao.ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.ui.AppStart;
import com.dalvolin.husubao.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the main page tests share: a launch on Wi-Fi as the system does it, waiting, and looking. */
final class MainPage {

    /** The system's VPN consent screen. */
    static final String CONSENT_SCREEN = "com.android.vpndialogs.ConfirmDialog";

    private static ServiceController<HuDalvoLinService> service;

    private MainPage() {
    }

    /** Ends the service the launch created, as the system does when the process goes. */
    static void shutDown() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * Launches the app from AppStart (not its first run, so no guide) and returns the main screen
     * it goes on to. The service that start asked for is created, as the system would, if this
     * process has none yet.
     */
    static MainActivity launch(boolean consentGiven) throws Exception {
        // Without the user's consent the system answers prepare with its consent screen, and the
        // service can open no tunnel.
        ShadowVpnService.setPrepareResult(consentGiven ? null : new Intent().setClassName(
                "com.android.vpndialogs", CONSENT_SCREEN));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        AppSettings.getInstance().setFirstEnterMain(false);

        Activity start = Robolectric.buildActivity(AppStart.class).setup().get();
        // The engine start asks for the service once per process; the system creates it.
        if (HuDalvoLinService.getInstance() == null) {
            service = Robolectric.buildService(HuDalvoLinService.class).create();
        }
        idle(Duration.ofSeconds(1));
        Intent next = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Runs the main looper, drawing the given view each round as the screen would, until the
     * condition holds or 20 s of real time have passed. The device clock moves 100 ms a round.
     */
    static boolean idleUntil(View drawn, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            if (drawn != null) {
                drawnText(drawn);
            }
            idle(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return condition.call();
    }

    /**
     * Waits, drawing the given view, until the activity has asked to start the target screen, and
     * returns that request. Earlier requests of other screens are passed over.
     */
    static ShadowActivity.IntentForResult awaitStart(final Activity from, final String target, View drawn)
            throws Exception {
        final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        idleUntil(drawn, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentForResult next;
                while (asked[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                    if (target.equals(next.intent.getComponent().getClassName())) {
                        asked[0] = next;
                    }
                }
                return asked[0] != null;
            }
        });
        if (asked[0] == null) {
            throw new AssertionError(target + " was not started");
        }
        return asked[0];
    }

    /** A tap on the middle of the view. */
    static void tapCentre(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the view once and returns the texts it drew, in order. */
    static List<String> drawnText(View view) {
        TextCanvas canvas = new TextCanvas(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        view.draw(canvas);
        return canvas.texts;
    }

    private static final class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<String>();

        TextCanvas(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }
}
