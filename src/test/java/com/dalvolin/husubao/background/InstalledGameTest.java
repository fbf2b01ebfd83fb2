/*
 * Installs a package and sends ACTION_PACKAGE_ADDED for it. It then checks that the controller's
 * game list holds the package with its label and uid, and that the uid reaches VPNJni's private
 * appUids set. The controller is initialized before the broadcast so the new package can be picked
 * up.
 */
package com.dalvolin.husubao.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.data.GameInfo;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.utils.VPNJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InstalledGameTest {

    private static final String GAME = "com.example.game.racing";

    @Test
    public void anInstalledSupportedGameJoinsTheGameListAndReachesTheEngine() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        AppListController controller = AppListController.getInstance();
        controller.init(2);

        Device.install(GAME, "赛车", 10601);
        Device.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        Device.idle();

        GameInfo game = null;
        // The last match wins; with no match, game stays null and the next line fails with a
        // NullPointerException.
        for (GameInfo g : controller.getGameList()) {
            if (GAME.equals(g.getPackageName())) {
                game = g;
            }
        }
        assertEquals("赛车", game.getAppName());
        assertEquals(10601, game.getUid());
        // The engine holds the accelerated uids it was sent.
        Field field = VPNJni.class.getDeclaredField("appUids");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        final Set<Integer> engineUids = (Set<Integer>) field.get(null);
        // The uid may arrive after several looper passes, so the set is polled until it holds it
        // or idleUntil gives up.
        assertTrue(Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the set under the VPNJni class monitor while the uid may still be added.
                synchronized (VPNJni.class) {
                    return engineUids.contains(10601);
                }
            }
        }));
    }
}
