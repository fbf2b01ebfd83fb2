package com.dalvolin.husubao.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.ui.FloatWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowsTest {

    private static final String LAUNCHER = "com.example.launcher";

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private static View addedBubble(FloatWindowController.MainFloatWindow window) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(window.windowManager)).getViews()) {
            if (view instanceof DesktopFloatView) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void desktopBubbleShowsOnTheHomeScreenAndItsTapOpensFloatWindow() {
        AppContext app = AppContext.getInstance();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = LAUNCHER;
        launcher.activityInfo.name = LAUNCHER + ".Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        // The settings' defaults: the desktop float window is on, on the home screen only.
        assertTrue(AppSettings.getInstance().isShowFloatWindow());
        assertTrue(AppSettings.getInstance().isOnlyDesktopShowFloatWindow());

        FloatWindowController controller = FloatWindowController.INSTANCE;
        controller.showMessage(LAUNCHER);
        // The window is added with the first traffic value, one poll (3 s) after the start.
        idle(4);
        View bubble = addedBubble(controller.mainWindow);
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
        assertEquals(null, addedBubble(controller.mainWindow));
    }
}
