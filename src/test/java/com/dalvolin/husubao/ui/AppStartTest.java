/*
 * Tests the launch path: a first run of AppStart initialises AppListController and opens Guide,
 * whose last page leads to MainActivity. A later run goes straight to MainActivity. launch builds
 * AppStart, runs one second of main-looper time and returns the activity it started.
 */
package com.dalvolin.husubao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.thread.AppListController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static Intent launch() {
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        // The started activity is read only after a second of looper time has run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesThroughGuideAndLaterRunsStraightToMain() {
        Intent next = launch();
        assertTrue(AppListController.getInstance().isInitialized());
        assertEquals(Guide.class.getName(), next.getComponent().getClassName());
        Guide guide = Robolectric.buildActivity(Guide.class, next).setup().get();
        ((ViewPager) guide.findViewById(R.id.verticalViewPager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        guide.findViewById(R.id.image_mess).performClick();
        next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();

        // A later run loads the saved settings afresh.
        AppSettings.getInstance().load();
        // The second launch must skip Guide, so the first run's finish has to be visible to
        // AppStart through the reloaded settings.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
