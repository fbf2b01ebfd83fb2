package com.dalvolin.husubao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalvolin.husubao.nodes.NodeStandIn;
import com.dalvolin.husubao.ui.AppStart;
import com.dalvolin.standin.ManagerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the system's part for a first launch, with the node and manager-server
 * stand-ins running on loopback. It opens AppStart, follows each screen the app starts (the
 * guide, then the main screen with its two pages) and writes a picture of each one to
 * target/start/, the main menu's overflow popup last. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    private static final File OUT = new File("target/start");

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NodeStandIn nodes = NodeStandIn.start("127.0.0.1", "127.0.0.2");
        ManagerServer manager = new ManagerServer(null).start(8081);
        try {
            Activity screen = Robolectric.buildActivity(AppStart.class).setup().get();
            shoot(screen, "1-AppStart");
            run(1500);

            screen = follow(screen);
            shoot(screen, "2-Guide");
            // The user swipes to the last guide page and taps its button.
            ((ViewPager) screen.findViewById(R.id.verticalViewPager)).setCurrentItem(2, false);
            run(100);
            screen.findViewById(R.id.image_mess).performClick();

            screen = follow(screen);
            run(3000);
            shoot(screen, "3-MainActivity");
            screen.findViewById(R.id.velocity_frag2_tab).performClick();
            run(1000);
            shoot(screen, "4-MainActivity-NetTools");
            // The user opens the main menu's overflow items.
            shadowOf(screen).clickMenuItem(R.id.action_overflow);
            run(100);
            shoot(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView(), "5-OverflowPopup");
        } finally {
            manager.stop();
            nodes.stop();
        }
    }

    /** Lets the given time pass, on the clock and for the app's threads, running the main loop. */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Starts the activity that the given screen asked for, as the system would. */
    private static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void shoot(Activity activity, String name) throws Exception {
        shoot(activity.getWindow().getDecorView(), name);
    }

    private static void shoot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A device draws frame after frame; the first pass here lets due scrolls finish.
        root.draw(new Canvas(bitmap));
        root.draw(new Canvas(bitmap));
        OUT.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
