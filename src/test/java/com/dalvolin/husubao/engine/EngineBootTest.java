/*
 * Tests that AppListController.init with argument 2 loads the node rules and starts the engine
 * thread, and that the engine reports the same nodes. The test collects node addresses from the
 * game rule list. It then asks the engine, through VpnLooperThread's sender, to reply to a
 * main-looper Handler, and compares the two lists in order.
 */
package com.dalvolin.husubao.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.data.SupportRuleList;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.VpnLooperThread;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class EngineBootTest {

    @Test
    public void init2LoadsTheRulesAndStartsTheEngine() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        AppListController.INSTANCE.init(2);

        List<String> nodeIps = new ArrayList<String>();
        for (SupportRuleList.DataItem node : AppListController.INSTANCE.getGameRules()) {
            // Node entries hold their address in the field that getPackageName returns, which is
            // also the field findMatch is queried with.
            nodeIps.add(node.getPackageName());
        }
        assertTrue(nodeIps.contains("127.0.0.1") && nodeIps.contains("127.0.0.2"));

        // The node screen's request: the running engine answers with the nodes it was started on.
        final List<Message> replies = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        };
        VpnLooperThread.getSender().requestConnectTimes(handler);
        // The reply is handled on the main looper, so Device.idleUntil is used to wait until the
        // list fills. assertTrue fails the test if no reply ever comes.
        assertTrue(Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !replies.isEmpty();
            }
        }));
        assertEquals(0, replies.get(0).what);
        // The reply's obj is a JSON array string with one object per node, each carrying an ip
        // field. Its order must equal the rule list's order.
        JSONArray nodes = new JSONArray((String) replies.get(0).obj);
        List<String> engineIps = new ArrayList<String>();
        for (int i = 0; i < nodes.length(); i++) {
            engineIps.add(nodes.getJSONObject(i).getString("ip"));
        }
        assertEquals(nodeIps, engineIps);
    }
}
