package com.dalvolin.husubao.thread;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.ui.AppStart;
import com.dalvolin.standin.ManagerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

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

    private static String engineNodes() {
        final String[] nodes = {null};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                nodes[0] = (String) msg.obj;
            }
        };
        VpnLooperThread.getSender().requestConnectTimes(handler);
        for (int i = 0; i < 100 && nodes[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        return nodes[0];
    }

    @Test
    public void newerRulesFromTheManagerReplaceTheRulesAndReachTheEngine() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetManager.instance.onConnectivityChange();
        PackageInfo installed = new PackageInfo();
        installed.packageName = NEW_APP;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = NEW_APP;
        installed.applicationInfo.uid = 10555;
        shadowOf(app.getPackageManager()).installPackage(installed);

        server.setRules("app", 1000000, NEW_APP + ",新应用\nc.a1,A1\nc.a2,A2\nc.a3,A3\nc.a4,A4\n");
        server.setRules("node", 1000000, "n1,127.0.9.1,80,1\nn2,127.0.9.2,80,1\nn3,127.0.9.3,80,1\n"
                + "n4,127.0.9.4,80,1\nn5,127.0.9.5,80,1\n");
        Robolectric.buildActivity(AppStart.class).setup();
        AppListController controller = AppListController.getInstance();
        if (!AppListController.isInstalled(NEW_APP)) {
            controller.postInstalledApp(new AppEntry2(installed.applicationInfo, app.getPackageManager()));
        }
        // The periodic check (the one init2 started may still be running).
        VersionChecker.startCheck(null);

        boolean updated = false;
        for (int i = 0; i < 200 && !updated; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            updated = controller.getAppMap().containsKey(NEW_APP)
                    && controller.getGameRules().findMatch("127.0.9.3") != null;
        }
        assertTrue(updated);
        String nodes = engineNodes();
        assertTrue(nodes, nodes.contains("127.0.9.1") && nodes.contains("127.0.9.5"));
    }
}
