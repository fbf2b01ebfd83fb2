/*
 * Tests that newer app and node rules served by a local ManagerServer replace the controller's
 * rules and reach the running engine. Before each test the version checker is pointed at the
 * server, which listens on port 8081, and the server is stopped after each test. The test installs
 * an app that the new rules name, starts AppStart and triggers a version check. It waits until
 * both rule lists show the new entries, then asks the engine for its node list.
 */
package com.dalvolin.husubao.thread;

import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.ui.AppStart;
import com.dalvolin.standin.ManagerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RuleUpdateTest {

    private static final String NEW_APP = "com.example.newlysupported";

    private ManagerServer server;

    @Before
    public void startManager() throws Exception {
        VersionChecker.setManagerUrl("http://manager.accel-service.example:8081");
        server = new ManagerServer(null).start(8081);
    }

    @After
    public void stopManager() {
        server.stop();
    }

    /**
     * Asks the engine for its nodes and returns the raw string from the reply. The result of
     * idleUntil is not checked, so the method gives null if no reply came.
     */
    private static String engineNodes() throws Exception {
        final String[] nodes = {null};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                nodes[0] = (String) msg.obj;
            }
        };
        VpnLooperThread.getSender().requestConnectTimes(handler);
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nodes[0] != null;
            }
        });
        return nodes[0];
    }

    @Test
    public void newerRulesFromTheManagerReplaceTheRulesAndReachTheEngine() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        PackageInfo installed = Device.install(NEW_APP, null, 10555);

        // Each rule set is served as comma-separated lines, one rule per line. The new app is
        // listed first, and the five nodes use 127.0.9.x addresses.
        server.setRules("app", 1000000, NEW_APP + ",新应用\nc.a1,A1\nc.a2,A2\nc.a3,A3\nc.a4,A4\n");
        server.setRules("node", 1000000, "n1,127.0.9.1,80,1\nn2,127.0.9.2,80,1\nn3,127.0.9.3,80,1\n"
                + "n4,127.0.9.4,80,1\nn5,127.0.9.5,80,1\n");
        Robolectric.buildActivity(AppStart.class).setup();
        final AppListController controller = AppListController.getInstance();
        // The package is posted by hand only when the controller does not already list it as
        // installed.
        if (!AppListController.isInstalled(NEW_APP)) {
            controller.postInstalledApp(new AppEntry2(installed.applicationInfo, Device.app().getPackageManager()));
        }
        // The periodic check (the one init started may still be running).
        VersionChecker.startCheck(null);

        assertTrue(Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold: the app map has gained the new package, and the game
                // rules match one of the new node addresses.
                return controller.getAppMap().containsKey(NEW_APP)
                        && controller.getGameRules().findMatch("127.0.9.3") != null;
            }
        }));
        String nodes = engineNodes();
        // The nodes string is the assertion message, so a failure prints what the engine reported.
        // The first and last new nodes must both appear.
        assertTrue(nodes, nodes.contains("127.0.9.1") && nodes.contains("127.0.9.5"));
    }
}
